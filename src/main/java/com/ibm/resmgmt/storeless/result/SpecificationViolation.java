/*
 * Pairs the call site that produced a tracked resource with the block where a rule was seen
 * broken, each wrapped as a Location. Equality and hashing cover both locations, so a set of
 * violations keeps only one report for any origin and witness pair.
 */
package com.ibm.resmgmt.storeless.result;

import com.ibm.resmgmt.storeless.tracked.ITrackedCallSite;
import com.ibm.wala.cfg.IBasicBlock;

/**
 * One report: the tracked call site where the resource came from (origin) and the block where
 * the rule was found broken (witness). Equal when origin and witness are.
 */
public final class SpecificationViolation {
  private final Location origin;
  private final Location witness;

  private SpecificationViolation(Location origin, Location witness) {
    this.origin = origin;
    this.witness = witness;
  }

  /**
   * Package-private, so only the result package creates violations; only the call site of tcs is
   * kept as the origin.
   */
  static SpecificationViolation make(ITrackedCallSite tcs, IBasicBlock<?> block) {
    return new SpecificationViolation(new Location(tcs.callSite()), new Location(block));
  }

  public Location origin() {
    return origin;
  }

  public Location witness() {
    return witness;
  }

  /**
   * Printed as origin, an arrow, then witness, e.g. "samples.Leaks.leak(Ljava/lang/String;)I: 11
   * -> samples.Leaks.leak(Ljava/lang/String;)I: 12" in the analysis's printed report.
   */
  public String toString() {
    return origin + " -> " + witness;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((origin == null) ? 0 : origin.hashCode());
    result = prime * result + ((witness == null) ? 0 : witness.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    if (getClass() != obj.getClass()) return false;
    SpecificationViolation other = (SpecificationViolation) obj;
    if (origin == null) {
      if (other.origin != null) return false;
    } else if (!origin.equals(other.origin)) return false;
    if (witness == null) {
      if (other.witness != null) return false;
    } else if (!witness.equals(other.witness)) return false;
    return true;
  }
}

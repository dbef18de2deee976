/*
 * Immutable record that pairs a call site and its temporal specification with the set of access
 * paths under which it is tracked, plus a flag marking the exceptional path. The factories build a
 * fresh instance from one access path, copy an existing one with new paths, or copy it with the
 * exceptional flag flipped. equals and hashCode cover all four fields, so two records differing
 * only in that flag are distinct.
 */
package com.ibm.resmgmt.storeless.tracked;

import com.ibm.resmgmt.storeless.ap.IAccessPath;
import com.ibm.resmgmt.storeless.spec.ITemporalSpecification;
import com.ibm.wala.ipa.callgraph.propagation.rta.CallSite;

import java.util.Collections;
import java.util.Set;

/**
 * A class for connecting the normal CallSite with the tracked attributes.
 *
 */
public class TrackedCallSite implements ITrackedCallSite {

  /**
   * Stored as passed in with no copy, so a caller that later mutates its set changes this object's
   * paths and hash code.
   */
  private final Set<IAccessPath> apmust;
  private final CallSite callsite;
  private final ITemporalSpecification spec;

  private final boolean exceptional;

  private TrackedCallSite(final Set<IAccessPath> paths, final CallSite callsite,
                          final ITemporalSpecification spec, final boolean exceptional) {
    this.callsite = callsite;
    this.apmust = paths;
    this.spec = spec;
    this.exceptional = exceptional;
  }

  public static ITrackedCallSite make(final IAccessPath ap, final CallSite cs,
                                      final ITemporalSpecification spec) {
    // Starts tracking with a single access path on the normal path.
    return new TrackedCallSite(Collections.singleton(ap), cs, spec, false);
  }

  public static ITrackedCallSite make(final ITrackedCallSite tcs,
                                      final Set<IAccessPath> paths) {
    // Keeps the call site, spec and exceptional flag of the original and replaces only the path
    // set.
    return new TrackedCallSite(paths, tcs.callSite(), tcs.spec(), tcs.isExceptional());
  }

  public static ITrackedCallSite makeExceptional(final ITrackedCallSite cs) {
    // Does not check the current flag, so an already exceptional site just yields an equal copy.
    return new TrackedCallSite(cs.getAPSet(), cs.callSite(), cs.spec(), true);
  }

  public static ITrackedCallSite makeNormal(final ITrackedCallSite cs) {
    // Requires an exceptional site, so the normal and exceptional conversions are used in pairs.
    assert cs.isExceptional();
    return new TrackedCallSite(cs.getAPSet(), cs.callSite(), cs.spec(), false);
  }

  @Override
  public CallSite callSite() {
    return callsite;
  }

  @Override
  public Set<IAccessPath> getAPSet() {
    // Callers get a read-only view; changes to the stored set still show through it.
    return Collections.unmodifiableSet(apmust);
  }

  @Override
  public ITemporalSpecification spec() {
    return spec;
  }

  @Override
  public boolean isExceptional() {
    return exceptional;
  }

  @Override
  public String toString() {
    // An exceptional site is printed with a leading "*", e.g. "(*[p], cs, spec)".
    return new StringBuilder(
        "(").append(exceptional ? "*" : "").append(apmust).append(", ").append(callsite)
            .append(", ").append(spec).append(")").toString();
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + (apmust == null ? 0 : apmust.hashCode());
    result = prime * result + (callsite == null ? 0 : callsite.hashCode());
    // Uses the same two constants as Boolean.hashCode for true and false.
    result = prime * result + (exceptional ? 1231 : 1237);
    result = prime * result + (spec == null ? 0 : spec.hashCode());
    return result;
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Exact class comparison means an instance of a subclass is never equal to an instance of this
    // class.
    if (getClass() != obj.getClass()) {
      return false;
    }
    final TrackedCallSite other = (TrackedCallSite) obj;
    if (apmust == null) {
      if (other.apmust != null) {
        return false;
      }
    } else if (!apmust.equals(other.apmust)) {
      return false;
    }
    if (callsite == null) {
      if (other.callsite != null) {
        return false;
      }
    } else if (!callsite.equals(other.callsite)) {
      return false;
    }
    if (exceptional != other.exceptional) {
      return false;
    }
    if (spec == null) {
      if (other.spec != null) {
        return false;
      }
    } else if (!spec.equals(other.spec)) {
      return false;
    }
    return true;
  }

}

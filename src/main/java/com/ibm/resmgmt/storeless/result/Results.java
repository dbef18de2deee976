/*
 * Collects raw violations as the analysis reports them, grouping them by the tracked call site's
 * specification and keeping a running count of distinct entries. Callers read back unmodifiable
 * views, or call condense for a copy reduced to one violation per origin.
 */
package com.ibm.resmgmt.storeless.result;

import com.ibm.resmgmt.storeless.spec.ITemporalSpecification;
import com.ibm.resmgmt.storeless.tracked.ITrackedCallSite;
import com.ibm.wala.ipa.cfg.BasicBlockInContext;
import com.ibm.wala.ssa.analysis.IExplodedBasicBlock;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("restriction")
public final class Results implements IResults {
  private int size;
  private final Map<ITemporalSpecification, Set<SpecificationViolation>> results =
    new LinkedHashMap<ITemporalSpecification, Set<SpecificationViolation>>();
  
  public Results() {
    size = 0;
  }

  /**
   * The set for a specification is created on first use, so violated lists only specifications
   * with at least one add. size grows only when the set did not already hold an equal violation.
   */
  public final void add(ITrackedCallSite tcs,
      BasicBlockInContext<IExplodedBasicBlock> loc) {
    ITemporalSpecification spec = tcs.spec();
    Set<SpecificationViolation> violations = results.get(spec);
    if (violations == null) {
      violations = new LinkedHashSet<SpecificationViolation>();
      results.put(spec, violations);
    }
    if (violations.add(SpecificationViolation.make(tcs, loc))) {
      size++;
    }
  }
  
  public Set<ITemporalSpecification> violated() {
    return Collections.unmodifiableSet(results.keySet());
  }
  
  public Set<SpecificationViolation> violations(ITemporalSpecification violated) {
    return results.containsKey(violated) ? Collections.unmodifiableSet(results.get(violated)) :
      Collections.EMPTY_SET;
  }
  
  public int size() {
    return size;
  }
  
  /**
   * Each call builds a new condensed copy from the current contents.
   */
  public IResults condense() {
    return new CondensedResults(this);
  }

  public String toString() {
    StringBuilder b = new StringBuilder();
    for (Map.Entry<ITemporalSpecification, Set<SpecificationViolation>> e : results.entrySet()) {
      b.append(e.getKey()).append(":");
      for (SpecificationViolation sv : e.getValue()) {
        b.append("\n  ").append(sv);
      }
      b.append("\n");
    }
    return b.toString();
  }
}

/*
 * Reduces a Results object to one violation per origin location for each violated specification,
 * choosing the witness with the earliest known line. It exposes the outcome as a read-only
 * IResults. All work happens in the constructor; size is the total number of kept violations.
 */
package com.ibm.resmgmt.storeless.result;

import com.ibm.resmgmt.storeless.spec.ITemporalSpecification;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("restriction")
final class CondensedResults implements IResults {
  private final Map<ITemporalSpecification, Set<SpecificationViolation>> results;
  private int size;
  
  CondensedResults(Results other) {
    Set<ITemporalSpecification> violated = other.violated();
    results = new LinkedHashMap<ITemporalSpecification, Set<SpecificationViolation>>(violated.size());
    for (ITemporalSpecification spec : other.violated()) {
      Set<SpecificationViolation> violations = other.violations(spec);
      Map<Location, SpecificationViolation> origins =
        new LinkedHashMap<Location, SpecificationViolation>(violations.size());
      for (SpecificationViolation sv : violations) {
        Location origin = sv.origin();
        SpecificationViolation current = origins.get(origin);
        if (current != null) {
          int cln = current.witness().lineNumber();
          int sln = sv.witness().lineNumber();
          if (cln < 0 || (sln >= 0 && sln < cln)) {
            // keep the witness with the earliest known line number
            origins.put(origin, sv);
          }
        } else {
          origins.put(origin, sv);
        }
      }
      results.put(spec, Collections.unmodifiableSet(new LinkedHashSet<
          SpecificationViolation>(origins.values())));
      size += origins.size();
    }
  }
  
  @Override
  public IResults condense() {
    return this;
  }

  @Override
  public int size() {
    return size;
  }

  @Override
  public Set<ITemporalSpecification> violated() {
    return Collections.unmodifiableSet(results.keySet());
  }

  @Override
  public Set<SpecificationViolation> violations(ITemporalSpecification violated) {
    // A specification that was never violated gets an empty set rather than null.
    return results.containsKey(violated) ? results.get(violated) : Collections.EMPTY_SET;
  }
}

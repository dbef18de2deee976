/*
 * Formats analysis statistics and violation reports as text for subclasses that supply the method,
 * class and leak counts. printStats reads the three abstract counts, and print renders one
 * specification header followed by one sorted line per violation.
 */
package com.ibm.resmgmt.storeless.driver;

import com.ibm.resmgmt.storeless.result.SpecificationViolation;
import com.ibm.resmgmt.storeless.spec.ITemporalSpecification;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

@SuppressWarnings("restriction")
public abstract class AbstractTestResult {
  abstract public int numberOfMethods();
  abstract public int numberOfClasses();
  abstract public int numberOfLeaks();
  
  static String printSpec(ITemporalSpecification spec) {
    return "\n\nSPEC: " + spec;
  }
  
  static String printLeak(String leakReport) {
    return "\n  LEAK: " + leakReport;
  }
  
  /**
   * Builds one specification block whose violation lines are sorted as strings, so the output does
   * not depend on set iteration order. For MUST_ALWAYS_FOLLOW only the origin is shown; any other
   * kind must be MUST_NEVER_FOLLOW, which also shows the witness after the origin.
   */
  static String print(ITemporalSpecification spec, Set<SpecificationViolation> violations) {
    StringBuilder b = new StringBuilder();
    b.append(printSpec(spec));
    List<String> siteStrings = new ArrayList<String>(violations.size());
    if (spec.kind() == ITemporalSpecification.Kind.MUST_ALWAYS_FOLLOW) {
      for (SpecificationViolation sv : violations) {
        siteStrings.add(sv.origin().toString());
      }
    } else {
      assert spec.kind() == ITemporalSpecification.Kind.MUST_NEVER_FOLLOW;
      for (SpecificationViolation sv : violations) {
        siteStrings.add(sv.origin().toString() + " followed by " +
            sv.witness().toString());
      }
    }
    Collections.sort(siteStrings);
    for (String cs : siteStrings) {
      b.append(printLeak(cs));
    }
    return b.toString();
  }
  
  String printStats() {
    return "TOTAL: " + numberOfLeaks() + " leaks in " + numberOfClasses() + " classes and " +
    numberOfMethods() + " methods.";
  }
}

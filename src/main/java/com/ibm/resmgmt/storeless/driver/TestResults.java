/*
 * Accumulates several TestResult objects into combined totals and a per-specification list of
 * violation origins for a single text report. Each add sums the counts and appends origin strings.
 * toString prints the totals, then each specification in first-seen order with its sorted origins.
 */
package com.ibm.resmgmt.storeless.driver;

import com.ibm.resmgmt.storeless.result.IResults;
import com.ibm.resmgmt.storeless.result.SpecificationViolation;
import com.ibm.resmgmt.storeless.spec.ITemporalSpecification;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TestResults extends AbstractTestResult {
  private int numberOfMethods;
  private int numberOfClasses;
  private int numberOfLeaks;
  
  /**
   * Insertion order makes specifications print in the order they were first added; origins from
   * different results are appended one after another.
   */
  private final Map<ITemporalSpecification, List<String>> reports =
    new LinkedHashMap<ITemporalSpecification, List<String>>();
  
  public TestResults() {
    numberOfClasses = 0;
    numberOfMethods = 0;
    numberOfLeaks = 0;
  }

  public int numberOfClasses() {
    return numberOfClasses;
  }

  public int numberOfLeaks() {
    return numberOfLeaks;
  }

  public int numberOfMethods() {
    return numberOfMethods;
  }

  /**
   * Counts are summed as each result reports them, so a class present in two results is counted
   * twice. Only origins are kept, without the witness that print shows for MUST_NEVER_FOLLOW.
   */
  public void add(TestResult t) {
    numberOfClasses += t.numberOfClasses();
    numberOfMethods += t.numberOfMethods();
    numberOfLeaks += t.numberOfLeaks();
    IResults results = t.violations();
    for (ITemporalSpecification s : results.violated()) {
      List<String> sites = reports.get(s);
      if (sites == null) {
        sites = new ArrayList<String>();
        reports.put(s, sites);
      }
      for (SpecificationViolation sv : results.violations(s)) {
        sites.add(sv.origin().toString());
      }
    }
  }
  
  public String toString() {
    StringBuilder b = new StringBuilder();
    b.append(printStats());
    for (Map.Entry<ITemporalSpecification, List<String>> entry : reports.entrySet()) {
      b.append(printSpec(entry.getKey()));
      List<String> siteStrings = entry.getValue();
      Collections.sort(siteStrings);
      for (String cs : siteStrings) {
        b.append(printLeak(cs));
      }
    }
    return b.toString();
  }
  
}

/*
 * Checks the text and counts of TestResult, which summarises an analysis's results over a call
 * graph for the sample classes. It also checks TestResults, which adds several TestResult objects
 * up. The first test pins the exact report: a total line, then one block per specification with
 * its leaks listed one per line in sorted order. The second test adds the same result twice and
 * expects every count doubled and every leak listed twice.
 */
package com.ibm.resmgmt.storeless.driver;

import static com.ibm.resmgmt.storeless.Fixture.analysis;
import static com.ibm.resmgmt.storeless.Fixture.callGraph;
import static com.ibm.resmgmt.storeless.Fixture.mustClose;
import static com.ibm.resmgmt.storeless.Fixture.noReadAfterClose;
import static com.ibm.resmgmt.storeless.Fixture.samples;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TestResultTest {

  @Test
  void reportsOneViolationPerOriginWithCountsAndASortedListingPerRule() throws Exception {
    TestResult result = new TestResult(analysis().getResults(), callGraph(), samples);
    // There are more raw results than counted leaks, because TestResult counts one leak per origin
    // rather than one per raw report.
    assertTrue(analysis().getResults().size() > result.numberOfLeaks());
    // Eleven leaks: ten under mustClose and one under noReadAfterClose. Samples that close on
    // every path, such as closedInFinally, are absent, and so is storedInStatic.
    assertEquals("TOTAL: 11 leaks in 8 classes and 32 methods."
        + "\n\nSPEC: " + mustClose
        + "\n  LEAK: samples.Catches.open(Lsamples/Catches;Ljava/lang/String;I)V: 10"
        + "\n  LEAK: samples.Catches.swallowed(Ljava/lang/String;I)V: 33"
        + "\n  LEAK: samples.Compares.withAnArrayElement(Ljava/lang/String;)V: 16"
        + "\n  LEAK: samples.Compares.withItself(Ljava/lang/String;)I: 8"
        + "\n  LEAK: samples.Leaks.leak(Ljava/lang/String;)I: 11"
        + "\n  LEAK: samples.Leaks.leakWhenReadThrows(Ljava/lang/String;)I: 25"
        + "\n  LEAK: samples.Leaks.storedInDyingObject(Ljava/lang/String;)V: 52"
        + "\n  LEAK: samples.Names.fivePaths(Ljava/lang/String;)V: 12"
        + "\n  LEAK: samples.ReturnsOpenLeaky.open(Ljava/lang/String;I)Ljava/io/FileInputStream;: 11"
        + "\n  LEAK: samples.ThroughHelper.leakThroughHelper(Ljava/lang/String;I)V: 14"
        + "\n\nSPEC: " + noReadAfterClose
        + "\n  LEAK: samples.Leaks.readAfterClose(Ljava/lang/String;)I: 57 followed by samples.Leaks.readAfterClose(Ljava/lang/String;)I: 58",
        result.toString());
  }

  @Test
  void sumsSeveralResultsAndListsEveryOrigin() throws Exception {
    TestResult result = new TestResult(analysis().getResults(), callGraph(), samples);
    TestResults all = new TestResults();
    all.add(result);
    all.add(result);
    // TestResults sums counts without merging, so adding one result twice doubles each count,
    // including the class and method counts.
    assertEquals(2 * result.numberOfLeaks(), all.numberOfLeaks());
    assertEquals(2 * result.numberOfClasses(), all.numberOfClasses());
    assertEquals(2 * result.numberOfMethods(), all.numberOfMethods());
    // The combined listing shows only origins, without a "followed by" witness, and keeps
    // duplicate entries next to each other, as a sorted list would.
    String twice = "\n  LEAK: samples.Leaks.readAfterClose(Ljava/lang/String;)I: 57";
    assertTrue(all.toString().endsWith(twice + twice), all.toString());
    assertTrue(all.toString().contains("LEAK: samples.Leaks.leak(Ljava/lang/String;)I: 11\n  LEAK: samples.Leaks.leak(Ljava/lang/String;)I: 11"));
  }
}

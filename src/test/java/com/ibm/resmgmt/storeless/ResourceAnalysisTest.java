/*
 * Runs the shared ResourceAnalysis over the samples once, through Fixture, and checks its reports
 * by source line. It covers which sample methods leak a FileInputStream under the must-close rule,
 * which do not, where a leak is witnessed, and the read-after-close report. The line numbers in
 * the expected strings point into the sample sources, so editing a sample shifts them and these
 * tests must follow.
 */
package com.ibm.resmgmt.storeless;

import static com.ibm.resmgmt.storeless.Fixture.mustClose;
import static com.ibm.resmgmt.storeless.Fixture.noReadAfterClose;
import static com.ibm.resmgmt.storeless.Fixture.reports;
import static com.ibm.resmgmt.storeless.Fixture.analysis;
import static com.ibm.resmgmt.storeless.Fixture.results;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.resmgmt.storeless.result.SpecificationViolation;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class ResourceAnalysisTest {

  /**
   * Each must-close violation of the condensed results, shown as its origin only; witnesses()
   * below reads the uncondensed results instead.
   */
  private static Set<String> leaks() throws Exception {
    return reports(results(), mustClose);
  }

  /**
   * Builds the text of a report, e.g. leak("Leaks.leak(Ljava/lang/String;)I", 11) gives
   * "samples.Leaks.leak(Ljava/lang/String;)I: 11".
   */
  private static String leak(String method, int line) {
    return "samples." + method + ": " + line;
  }

  @Test
  void reportsALeakAtItsSourceLineAndNothingForAStreamClosedInFinally() throws Exception {
    assertTrue(leaks().contains(leak("Leaks.leak(Ljava/lang/String;)I", 11)), leaks().toString());
    // The check runs on the whole report text, so any report naming closedInFinally fails it,
    // whatever its line.
    assertFalse(leaks().toString().contains("closedInFinally"), leaks().toString());
  }

  @Test
  void printsEachViolatedRuleWithItsViolations() throws Exception {
    // System.out is swapped to capture printResult and is restored in finally, so later tests
    // print normally even if printing throws.
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      analysis().printResult();
    } finally {
      System.setOut(out);
    }
    // Must-close comes first in the fixture's ordered rule set, so its block is expected to start
    // the output: the rule, a colon, then each violation on its own line indented two spaces.
    assertTrue(printed.toString().startsWith(mustClose + ":\n"), printed.toString());
    assertTrue(printed.toString().contains("\n  samples.Leaks.leak(Ljava/lang/String;)I: 11 -> samples.Leaks.leak(Ljava/lang/String;)I: 12\n"),
        printed.toString());
    assertTrue(printed.toString().contains(noReadAfterClose + ":\n  samples.Leaks.readAfterClose(Ljava/lang/String;)I: 57 -> "
        + "samples.Leaks.readAfterClose(Ljava/lang/String;)I: 58"), printed.toString());
  }

  @Test
  void aStreamLeftOpenWhenReadThrowsLeaks() throws Exception {
    assertTrue(leaks().contains(leak("Leaks.leakWhenReadThrows(Ljava/lang/String;)I", 25)), leaks().toString());
  }

  @Test
  void aStreamClosedWhenNotNullDoesNotLeak() throws Exception {
    assertFalse(leaks().toString().contains("nullChecked"), leaks().toString());
  }

  @Test
  void aStreamClosedByAHelperOrKeptInAStaticFieldDoesNotLeak() throws Exception {
    assertFalse(leaks().toString().contains("closedByHelper"), leaks().toString());
    assertFalse(leaks().toString().contains("storedInStatic"), leaks().toString());
  }

  @Test
  void aStreamStoredInAFieldOfAnObjectThatDiesLeaks() throws Exception {
    assertTrue(leaks().contains(leak("Leaks.storedInDyingObject(Ljava/lang/String;)V", 52)), leaks().toString());
  }

  @Test
  void aStreamKnownUnderSixPathsIsDroppedAndUnderFiveIsTracked() throws Exception {
    // Names.fivePaths is reported and sixPaths is not, which pins the number of access paths under
    // which one resource may still be tracked; changing that limit breaks this test.
    assertTrue(leaks().contains(leak("Names.fivePaths(Ljava/lang/String;)V", 12)), leaks().toString());
    assertFalse(leaks().toString().contains("sixPaths"), leaks().toString());
  }

  @Test
  void anExceptionalExitOfTheCalleeDoesNotReachTheNormalReturn() throws Exception {
    assertFalse(leaks().toString().contains("samples.ReturnsOpen."), leaks().toString());
    assertTrue(leaks().contains(leak("ReturnsOpenLeaky.open(Ljava/lang/String;I)Ljava/io/FileInputStream;", 11)),
        leaks().toString());
  }

  @Test
  void anExceptionPassingThroughAHelperKeepsTheLeak() throws Exception {
    assertTrue(leaks().contains(leak("ThroughHelper.leakThroughHelper(Ljava/lang/String;I)V", 14)), leaks().toString());
    assertFalse(leaks().toString().contains("closedThroughHelper"), leaks().toString());
  }

  /** The lines where the resource opened at origin was found leaked, one for each path. */
  private static Set<String> witnesses(String origin) throws Exception {
    // The witnesses come from getResults() without condense(), unlike leaks(), which reads the
    // condensed results.
    Set<String> witnesses = new TreeSet<>();
    for (SpecificationViolation sv : analysis().getResults().violations(mustClose)) {
      if (sv.origin().toString().equals(origin)) {
        witnesses.add(sv.witness().toString());
      }
    }
    return witnesses;
  }

  @Test
  void aStreamComparedWithItselfOrWithAnUntrackedValueLeaksOnTheEqualEdge() throws Exception {
    String withItself = "Compares.withItself(Ljava/lang/String;)I";
    assertEquals(Set.of(leak(withItself, 10)), witnesses(leak(withItself, 8)));
    assertTrue(leaks().contains(leak("Compares.withAnArrayElement(Ljava/lang/String;)V", 16)), leaks().toString());
  }

  @Test
  void anExceptionalExitReachesTheHandlerOfEachCallSite() throws Exception {
    String openTwice = "Catches.openTwice(Ljava/lang/String;I)V";
    assertTrue(witnesses(leak("Catches.open(Lsamples/Catches;Ljava/lang/String;I)V", 10))
        .containsAll(Set.of(leak(openTwice, 23), leak(openTwice, 24))));
  }

  @Test
  void anUndeclaredExceptionOfTheCalleeReachesACatchAllHandler() throws Exception {
    assertTrue(leaks().contains(leak("Catches.swallowed(Ljava/lang/String;I)V", 33)), leaks().toString());
  }

  @Test
  void readAfterCloseIsReportedUnderTheNeverFollowRule() throws Exception {
    assertEquals(Set.of(leak("Leaks.readAfterClose(Ljava/lang/String;)I", 57) + " followed by "
        + leak("Leaks.readAfterClose(Ljava/lang/String;)I", 58)), reports(results(), noReadAfterClose));
  }
}

/*
 * Checks the RSAR driver end to end on the sample classes. Entry-point methods found by
 * EntrypointLocator are wrapped as WALA DefaultEntrypoints and unwrapped again, and a 0-CFA call
 * graph is built over them. NoSyntheticCallGraph is then checked to keep exactly the non-synthetic
 * nodes of that graph. Finally the driver runs from the graph's entry nodes, and its condensed
 * results must report the unclosed stream in Leaks.leak, nothing for closedInFinally, and the read
 * after close in readAfterClose.
 */
package com.ibm.resmgmt.storeless.driver;

import static com.ibm.resmgmt.storeless.Fixture.cha;
import static com.ibm.resmgmt.storeless.Fixture.mustClose;
import static com.ibm.resmgmt.storeless.Fixture.noReadAfterClose;
import static com.ibm.resmgmt.storeless.Fixture.reports;
import static com.ibm.resmgmt.storeless.Fixture.samples;
import static com.ibm.resmgmt.storeless.Fixture.scope;
import static com.ibm.resmgmt.storeless.Fixture.specs;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.resmgmt.storeless.EntrypointLocator;
import com.ibm.resmgmt.storeless.result.IResults;
import com.ibm.wala.classLoader.IMethod;
import com.ibm.wala.classLoader.Language;
import com.ibm.wala.ipa.callgraph.AnalysisCacheImpl;
import com.ibm.wala.ipa.callgraph.AnalysisOptions;
import com.ibm.wala.ipa.callgraph.CGNode;
import com.ibm.wala.ipa.callgraph.CallGraph;
import com.ibm.wala.ipa.callgraph.impl.DefaultEntrypoint;
import com.ibm.wala.ipa.callgraph.impl.Util;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class DriverForRSARTest {

  @Test
  void findsLeaksOnAWalaZeroCfaCallGraphWithoutItsSyntheticNodes() throws Exception {
    Set<IMethod> methods = EntrypointLocator.make(cha, samples, specs).locateEntrypoints(cha);
    Set<DefaultEntrypoint> entrypoints = DriverForRSAR.entrypoints(methods);
    // The round trip from methods to entrypoints and back must give the same set, so wrapping
    // neither loses nor adds a method.
    assertEquals(methods, DriverForRSAR.methods(entrypoints));
    AnalysisOptions options = new AnalysisOptions(scope, entrypoints);
    CallGraph cg = Util.makeZeroCFABuilder(Language.JAVA, options, new AnalysisCacheImpl(), cha).makeCallGraph(options, null);

    CallGraph ncg = NoSyntheticCallGraph.make(cg);
    // Dropping synthetic nodes must keep the entry-point nodes themselves; both sides are put in
    // sets so their order does not matter.
    assertEquals(new HashSet<>(cg.getEntrypointNodes()), new HashSet<>(ncg.getEntrypointNodes()));
    // WALA's fake root is a synthetic method, so it must be gone from the filtered graph.
    assertFalse(ncg.containsNode(cg.getFakeRootNode()));
    // Counts synthetic nodes while checking that every other node survived; together with the size
    // check below, this proves ncg holds exactly the non-synthetic nodes of cg.
    int synthetic = 0;
    for (CGNode n : cg) {
      if (n.getMethod().isWalaSynthetic()) {
        synthetic++;
      } else {
        assertTrue(ncg.containsNode(n));
      }
    }
    assertEquals(cg.getNumberOfNodes() - synthetic, ncg.getNumberOfNodes());

    // The driver gets the full cg rather than ncg, and starts at its entry nodes; condense merges
    // the reports of one tracked origin into one, as ResultsTest checks.
    IResults results = new DriverForRSAR(specs, cg).perform(cg.getEntrypointNodes()).condense();
    Set<String> leaks = reports(results, mustClose);
    assertTrue(leaks.contains("samples.Leaks.leak(Ljava/lang/String;)I: 11"), leaks.toString());
    assertFalse(leaks.toString().contains("closedInFinally"), leaks.toString());
    // A noReadAfterClose report pairs two locations in the method, joined by "followed by".
    assertTrue(reports(results, noReadAfterClose).contains("samples.Leaks.readAfterClose(Ljava/lang/String;)I: 57"
        + " followed by samples.Leaks.readAfterClose(Ljava/lang/String;)I: 58"));
  }
}

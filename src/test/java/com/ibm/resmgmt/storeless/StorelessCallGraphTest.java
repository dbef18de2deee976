/*
 * Checks that StorelessCallGraph answers WALA's call graph queries for one caller and its helper
 * from the samples, Leaks.closedByHelper and closeIt. It also checks that scanForCalls finds the
 * calls of the must-close rule's source. Nodes are looked up with Everywhere as their context.
 */
package com.ibm.resmgmt.storeless;

import static com.ibm.resmgmt.storeless.Fixture.callGraph;
import static com.ibm.resmgmt.storeless.Fixture.method;
import static com.ibm.resmgmt.storeless.Fixture.mustClose;
import static com.ibm.resmgmt.storeless.Fixture.sample;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.resmgmt.storeless.spec.ITemporalSpecification;
import com.ibm.wala.classLoader.CallSiteReference;
import com.ibm.wala.classLoader.IMethod;
import com.ibm.wala.ipa.callgraph.CGNode;
import com.ibm.wala.ipa.callgraph.impl.Everywhere;
import com.ibm.wala.ipa.callgraph.propagation.rta.CallSite;
import com.ibm.wala.ssa.IR;
import com.ibm.wala.ssa.SSANewInstruction;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class StorelessCallGraphTest {

  @Test
  void answersCallGraphQueriesAndFindsTheCallsOfARulesSources() {
    StorelessCallGraph cg = callGraph();
    IMethod closedByHelper = method(sample("Leaks"), "closedByHelper(Ljava/lang/String;)V");
    IMethod closeIt = method(sample("Leaks"), "closeIt(Ljava/io/FileInputStream;)V");
    CGNode caller = cg.getNode(closedByHelper, Everywhere.EVERYWHERE);
    CGNode helper = cg.getNode(closeIt, Everywhere.EVERYWHERE);
    // closedByHelper is expected among the entrypoints and closeIt is not.
    assertTrue(cg.getEntrypointNodes().contains(caller));
    assertFalse(cg.getEntrypointNodes().contains(helper));
    // The reference of closeIt maps to exactly the one helper node.
    assertEquals(Set.of(helper), cg.getNodes(closeIt.getReference()));

    CallSiteReference site = null;
    // Picks the call site whose declared target is closeIt; if several match, the last one wins,
    // and if none does, site stays null.
    for (Iterator<CallSiteReference> it = caller.iterateCallSites(); it.hasNext();) {
      CallSiteReference s = it.next();
      if (s.getDeclaredTarget().equals(closeIt.getReference())) {
        site = s;
      }
    }
    assertEquals(Set.of(helper), cg.getPossibleTargets(caller, site));
    List<CallSiteReference> sites = new ArrayList<>();
    cg.getPossibleSites(caller, helper).forEachRemaining(sites::add);
    // The site found by declared target must be the only site linking the caller to the helper.
    assertEquals(List.of(site), sites);
    assertEquals(closedByHelper, cg.getIR(caller).getMethod());
    IR ir = cg.getIR(caller);
    // The stream is the first use of the call to closeIt, and its definition being an
    // SSANewInstruction shows that getDU agrees with getIR for the caller.
    int stream = ir.getInstructions()[ir.getCallInstructionIndices(site).intIterator().next()].getUse(0);
    assertTrue(cg.getDU(caller).getDef(stream) instanceof SSANewInstruction);

    // a call of the rule's source in each sample method that opens a stream, and in no other node
    Map<CallSite, ITemporalSpecification> calls = cg.scanForCalls(Set.of(mustClose));
    Set<String> callers = new HashSet<>();
    for (Map.Entry<CallSite, ITemporalSpecification> e : calls.entrySet()) {
      assertEquals(mustClose, e.getValue());
      // Every key is a constructor call, since the must-close rule's source is FileInputStream's
      // public constructors.
      assertEquals("<init>", e.getKey().getSite().getDeclaredTarget().getName().toString());
      callers.add(e.getKey().getNode().getMethod().getDeclaringClass().getName().toString());
    }
    // The set is compared whole, so a new sample class that opens a stream must be added here.
    assertEquals(Set.of("Lsamples/Catches", "Lsamples/Compares", "Lsamples/Factory", "Lsamples/Leaks", "Lsamples/Names", "Lsamples/ReturnsOpen",
        "Lsamples/ReturnsOpenLeaky", "Lsamples/ThroughHelper"), callers);
  }
}

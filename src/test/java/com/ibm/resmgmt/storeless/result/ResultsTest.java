/*
 * Checks that Results stores the distinct reports of one tracked call site and that condense turns
 * them into one violation. The test finds the call site in Leaks.readAfterClose where the
 * mustClose rule starts. It builds an exploded CFG for that method and picks the blocks of its
 * close and read calls. It then adds four reports, at the exit, the read, the read again and the
 * close.
 */
package com.ibm.resmgmt.storeless.result;

import static com.ibm.resmgmt.storeless.Fixture.callGraph;
import static com.ibm.resmgmt.storeless.Fixture.method;
import static com.ibm.resmgmt.storeless.Fixture.mustClose;
import static com.ibm.resmgmt.storeless.Fixture.sample;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.resmgmt.storeless.ap.AccessPath;
import com.ibm.resmgmt.storeless.tracked.ITrackedCallSite;
import com.ibm.resmgmt.storeless.tracked.TrackedCallSite;
import com.ibm.wala.ipa.callgraph.CGNode;
import com.ibm.wala.ipa.callgraph.impl.Everywhere;
import com.ibm.wala.ipa.callgraph.propagation.rta.CallSite;
import com.ibm.wala.ipa.cfg.BasicBlockInContext;
import com.ibm.wala.ssa.SSAAbstractInvokeInstruction;
import com.ibm.wala.ssa.SSAInstruction;
import com.ibm.wala.ssa.analysis.ExplodedControlFlowGraph;
import com.ibm.wala.ssa.analysis.IExplodedBasicBlock;

import java.util.Set;

import org.junit.jupiter.api.Test;

class ResultsTest {

  @Test
  void countsARepeatedReportOnceAndCondensesToTheEarliestKnownWitnessLine() {
    CGNode node = callGraph().getNode(method(sample("Leaks"), "readAfterClose(Ljava/lang/String;)I"), Everywhere.EVERYWHERE);
    CallSite origin = null;
    // The loop keeps the last scanned call site inside readAfterClose; origin stays null if there
    // is none.
    for (CallSite cs : callGraph().scanForCalls(Set.of(mustClose)).keySet()) {
      if (cs.getNode().equals(node)) {
        origin = cs;
      }
    }
    // All four reports below use this one fact, which ties together the access path, the origin
    // call site and the rule.
    ITrackedCallSite tcs = TrackedCallSite.make(AccessPath.localAP(3), origin, mustClose);
    // An exploded CFG has one block per instruction, so getBlockForInstruction picks out exactly
    // the close or read call.
    ExplodedControlFlowGraph cfg = ExplodedControlFlowGraph.make(node.getIR());
    BasicBlockInContext<IExplodedBasicBlock> close = null, read = null;
    // If the method had several close or read calls, the last one in instruction order would be
    // kept.
    for (SSAInstruction i : node.getIR().getInstructions()) {
      if (i instanceof SSAAbstractInvokeInstruction) {
        String name = ((SSAAbstractInvokeInstruction) i).getDeclaredTarget().getName().toString();
        if (name.equals("close")) {
          close = new BasicBlockInContext<>(node, cfg.getBlockForInstruction(i.iIndex()));
        } else if (name.equals("read")) {
          read = new BasicBlockInContext<>(node, cfg.getBlockForInstruction(i.iIndex()));
        }
      }
    }

    Results results = new Results();
    results.add(tcs, new BasicBlockInContext<>(node, cfg.exit()));
    results.add(tcs, read);
    // This report repeats the previous one, so the size check below counts three, not four.
    results.add(tcs, read);
    results.add(tcs, close);
    assertEquals(3, results.size());
    assertEquals(3, results.violations(mustClose).size());

    IResults condensed = results.condense();
    assertEquals(1, condensed.size());
    SpecificationViolation sv = condensed.violations(mustClose).iterator().next();
    assertEquals(56, sv.origin().lineNumber());
    assertEquals(57, sv.witness().lineNumber());
  }
}

/*
 * Maps dataflow facts across a return edge, from a callee's exit block back to a caller's normal
 * or exceptional successor. The constructor fixes which call blocks the edge serves. getTargets
 * then works through each of those calls in turn. It drops a fact whose kind or declared
 * throwables do not fit the edge, and turns a fact reaching a catch block into a normal one. It
 * then rewrites callee-rooted access paths into caller names, applies phi handling and limits the
 * result.
 */
package com.ibm.resmgmt.storeless;

import com.ibm.resmgmt.storeless.ap.AccessPath;
import com.ibm.resmgmt.storeless.ap.IAPRoot;
import com.ibm.resmgmt.storeless.ap.IAccessPath;
import com.ibm.resmgmt.storeless.ap.IPathElement;
import com.ibm.resmgmt.storeless.result.Results;
import com.ibm.resmgmt.storeless.tracked.ITrackedCallSite;
import com.ibm.resmgmt.storeless.tracked.TrackedCallSite;
import com.ibm.wala.cfg.ControlFlowGraph;
import com.ibm.wala.classLoader.IClass;
import com.ibm.wala.classLoader.IMethod;
import com.ibm.wala.dataflow.IFDS.ICFGSupergraph;
import com.ibm.wala.dataflow.IFDS.IUnaryFlowFunction;
import com.ibm.wala.ipa.cfg.BasicBlockInContext;
import com.ibm.wala.ssa.SSAAbstractInvokeInstruction;
import com.ibm.wala.ssa.SSAInstruction;
import com.ibm.wala.ssa.analysis.IExplodedBasicBlock;
import com.ibm.wala.util.collections.HashSetFactory;
import com.ibm.wala.util.intset.IntSet;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ReturnFlow extends AbstractFlow implements IUnaryFlowFunction {

  public static IUnaryFlowFunction createReturnFlow(AccessPathMustSetDomain domain, ICFGSupergraph supergraph,
      BasicBlockInContext<IExplodedBasicBlock> call,
      BasicBlockInContext<IExplodedBasicBlock> src, BasicBlockInContext<IExplodedBasicBlock> dest,
      Results results) {
    return new ReturnFlow(domain, supergraph, call, src, dest, results);
  }

  /**
   * Call blocks whose return this edge models; each fact is projected once per member and the
   * outputs are unioned.
   */
  private final Set<BasicBlockInContext<IExplodedBasicBlock>> calls;

  private ReturnFlow(AccessPathMustSetDomain domain, ICFGSupergraph supergraph,
      BasicBlockInContext<IExplodedBasicBlock> call,
      BasicBlockInContext<IExplodedBasicBlock> src, BasicBlockInContext<IExplodedBasicBlock> dest,
      Results results) {
    super(domain, supergraph, src, dest, results);
    // With no call given, candidates come from the call sites of dest within src's node, kept only
    // when dest is a normal or exceptional successor of that call block.
    if (call == null) {
      calls = HashSetFactory.make(7);
      final ControlFlowGraph<SSAInstruction, IExplodedBasicBlock> cfg = supergraph.getCFG(dest);
      final IExplodedBasicBlock destDelegate = dest.getDelegate();
      final Iterator<BasicBlockInContext<IExplodedBasicBlock>> it = supergraph.getCallSites(dest, src.getNode());
      while (it.hasNext()) {
        final BasicBlockInContext<IExplodedBasicBlock> caller = it.next();
        final IExplodedBasicBlock callerDelegate = caller.getDelegate();
        if (cfg.getNormalSuccessors(callerDelegate).contains(destDelegate)
            || cfg.getExceptionalSuccessors(callerDelegate).contains(destDelegate)) {
          calls.add(caller);
        }
      }
    } else {
      calls = Collections.singleton(call);
    }
  }

  /**
   * Returns true when fact in must not cross from the call block thrower to dest. If dest is a
   * normal successor, a normal fact passes. If dest is only an exceptional successor, a normal
   * fact is dropped. An exceptional fact reaching the exit is judged by
   * ignoreExceptionalEdgeFromThrowerToExit against target's declared throwables. At a catch block,
   * an exceptional fact passes when the handler may catch a declared throwable.
   */
  private boolean ignoreFactFromThrowerToDest(BasicBlockInContext<IExplodedBasicBlock> thrower, IMethod target,
      ITrackedCallSite in) {
    // if in's type is not compatible with the edge, then kill it
    final ControlFlowGraph<SSAInstruction, IExplodedBasicBlock> cfg = getSupergraph().getCFG(thrower);
    final BasicBlockInContext<IExplodedBasicBlock> dest = getDest();
    // When dest is a normal successor, a normal fact always passes; an exceptional fact passes
    // only if dest is also an exceptional successor.
    if (cfg.getNormalSuccessors(thrower.getDelegate()).contains(dest.getDelegate())) {
      if (in.isExceptional()) {
        return !cfg.getExceptionalSuccessors(thrower.getDelegate()).contains(dest.getDelegate());
      }
      return false;
    }

    if (!in.isExceptional()) {
      return true;
    }
    // Past the normal-successor check, dest is expected to be an exceptional successor of the call
    // block.
    assert cfg.getExceptionalSuccessors(thrower.getDelegate()).contains(dest.getDelegate());
    final Set<IClass> throwables = declaredThrowables(target);
    if (dest.isExitBlock()) {
      return ignoreExceptionalEdgeFromThrowerToExit(thrower, throwables);
    }
    assert dest.isCatchBlock();

    final IExplodedBasicBlock destDelegate = dest.getDelegate();
    for (final IClass e : throwables) {
      if (mayCatch(destDelegate, e)) {
        return false;
      }
    }

    // Reaching here means no declared throwable matched; a handler that catches Throwable is
    // expected only when the callee declares none. It catches what the callee threw, and a
    // handler of another type may catch an undeclared exception, so the fact passes to both.
    if (catchesThrowable(dest)) {
      assert throwables.isEmpty();
      return false;
    }
    return false;
  }

  @Override
  public IntSet getTargets(int factIndex) {
    debugProcess(getSrc(), getDest());
    ITrackedCallSite in = getDomain().getMappedObject(factIndex);
    assert in != null;
    final Set<ITrackedCallSite> out = HashSetFactory.make(7);
    final IMethod target = getSrc().getMethod();
    for (BasicBlockInContext<IExplodedBasicBlock> caller : calls) {
      // The call block's last instruction is the invoke, whose def and uses the projection maps
      // access paths onto.
      final SSAAbstractInvokeInstruction call = (SSAAbstractInvokeInstruction) caller.getLastInstruction();

      if (ignoreFactFromThrowerToDest(caller, target, in)) {
        debugIgnore(getSrc(), getDest());
        continue;
      }

      debugProcess(getSrc(), getDest());
      ITrackedCallSite fact = in;
      // Entering a handler means the exception has been caught, so the fact continues past it as a
      // normal one.
      if (getDest().isCatchBlock()) {
        fact = TrackedCallSite.makeNormal(in);
      }
      final ITrackedCallSite pce = projectFromCalleeExit(fact, call, getDest());
      out.addAll(phiOut(pce, caller, getDest()));
    }

    debugf("entered with: " + in, "exiting with: " + out);
    return limit(out);
  }

  /**
   * Rewrites each access path of in into caller terms. Static-field paths are kept unchanged, and
   * a path rooted at the callee's return value moves to the invoke's def with the same suffix. A
   * path on a parameter local moves to the matching actual argument, and extern paths are
   * un-externed. Callee locals that are neither the return value nor a parameter are dropped.
   */
  public static ITrackedCallSite projectFromCalleeExit(ITrackedCallSite in, SSAAbstractInvokeInstruction call,
      BasicBlockInContext<IExplodedBasicBlock> dest) {
    // TODO Need to clear out locally scoped aps here or on the delta
    final Set<IAccessPath> returnedToCaller = HashSetFactory.make(7);
    for (IAccessPath ap : in.getAPSet()) {
      if (AccessPath.isRootedAtStaticField(ap)) {
        returnedToCaller.add(ap);
      } else if (AccessPath.isRootedAtLocal(ap)) {
        if (AccessPath.isRootedAtReturnValue(ap)) {
          final List<IPathElement> suffix = AccessPath.suffix(ap);
          final int def = call.getDef();
          final IAPRoot root = AccessPath.localAP(def);
          returnedToCaller.add(AccessPath.append(root, suffix));
        } else {

          // Parameter value numbers start at 1, so positional parameter i is local i+1 in the
          // callee; for example, a path rooted at local 2 with suffix .f becomes call.getUse(1).f.
          for (int i = 0; i < call.getNumberOfPositionalParameters(); i++) {
            if (AccessPath.isRootedAtLocal(i + 1, ap)) {
              final int actual = call.getUse(i);
              final IAPRoot act = AccessPath.localAP(actual);
              final List<IPathElement> suffix = AccessPath.suffix(ap);
              returnedToCaller.add(AccessPath.append(act, suffix));
            }
          }

        }
      } else {
        // Paths rooted at neither a static field nor a local are expected to be extern paths.
        assert AccessPath.isExtern(ap);
        returnedToCaller.add(AccessPath.unExtern(ap));
      }
    }

    return TrackedCallSite.make(in, returnedToCaller);
  }

}

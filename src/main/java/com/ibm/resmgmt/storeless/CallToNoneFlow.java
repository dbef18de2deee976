/*
 * Flow function for the edge that passes over a call site without entering a callee, carrying a
 * fact from the call block to its successor. The factory resolves the call's possible targets
 * once. getTargets drops the whole edge when ignoreEdge says so and drops facts matching the sink.
 * On an exceptional edge into the exit block it marks the fact exceptional, then passes it to
 * phiOut and limit.
 */
package com.ibm.resmgmt.storeless;

import com.ibm.resmgmt.storeless.result.Results;
import com.ibm.resmgmt.storeless.tracked.ITrackedCallSite;
import com.ibm.resmgmt.storeless.tracked.TrackedCallSite;
import com.ibm.wala.classLoader.IMethod;
import com.ibm.wala.dataflow.IFDS.ICFGSupergraph;
import com.ibm.wala.dataflow.IFDS.IUnaryFlowFunction;
import com.ibm.wala.ipa.cfg.BasicBlockInContext;
import com.ibm.wala.ssa.SSAAbstractInvokeInstruction;
import com.ibm.wala.ssa.analysis.IExplodedBasicBlock;
import com.ibm.wala.util.collections.HashSetFactory;
import com.ibm.wala.util.intset.IntSet;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

public class CallToNoneFlow extends AbstractFlow implements IUnaryFlowFunction {

	public static IUnaryFlowFunction createCallToNoneFlow(AccessPathMustSetDomain domain,
															ICFGSupergraph supergraph, 
															BasicBlockInContext<IExplodedBasicBlock> src,
															BasicBlockInContext<IExplodedBasicBlock> dest,
															Results results) {
		SSAAbstractInvokeInstruction call = (SSAAbstractInvokeInstruction) src.getLastInstruction();		
		
		// Takes the class hierarchy's possible targets of the declared method. Only when that set
		// is empty does resolveMethod supply one, and if that also fails the collection stays
		// empty, which ignoreEdge treats as a call with no known callee.
		Collection<IMethod> targets = supergraph.getClassHierarchy().getPossibleTargets(call.getCallSite().getDeclaredTarget());
		if (targets.isEmpty()) {
			// fall back to the resolved declared target
			IMethod t = supergraph.getClassHierarchy().resolveMethod(call.getDeclaredTarget());
			if (t != null) targets = Collections.singleton(t);
		}
		return new CallToNoneFlow(domain, supergraph, src, dest, targets, results); 
	}

	private static boolean isIdentity(BasicBlockInContext<IExplodedBasicBlock> src, BasicBlockInContext<IExplodedBasicBlock> dest, Collection<IMethod> targets) {
		// a destination with phis is not an identity flow
		if (dest.getDelegate().iteratePhis().hasNext()) {
			return false;
		}
		return true;
	}

	private final Collection<IMethod> targets;
	private CallToNoneFlow(	AccessPathMustSetDomain domain,
							ICFGSupergraph supergraph, 
							BasicBlockInContext<IExplodedBasicBlock> src,
							BasicBlockInContext<IExplodedBasicBlock> dest,
							Collection<IMethod> targets,
							Results results) {
		super(domain, supergraph, src, dest, results);
		
		this.targets = targets;
	}

	private boolean ignoreEdge() {
		BasicBlockInContext<IExplodedBasicBlock> caller = getSrc();
		// With no known target, ignoreEdgeFromNonThrower alone decides. Otherwise the edge is
		// ignored only if every target agrees, so with targets A and B where B is not ignorable,
		// the edge is processed.
		if (targets.isEmpty()) {
			return ignoreEdgeFromNonThrower(caller);
		} else {
			for (IMethod target : targets) {
				if (!ignoreEdgeFrom(caller, target)) {
					return false;
				}
			}
		}
		return true;

	}

	@Override
	public  IntSet getTargets(int d1) {
		// The ignore check does not depend on d1, so on an ignored edge every fact yields the
		// empty set.
		if (ignoreEdge()) {
			debugIgnore(getSrc(), getDest());

			return empty();
		}
		debugProcess(getSrc(), getDest());

		if (isMatchingSink(getDomain().getMappedObject(d1))) {
			return empty();
		}
		
		ITrackedCallSite in = getDomain().getMappedObject(d1);
		assert in != null;
		
		Set<ITrackedCallSite> out = HashSetFactory.make(7);

		if (getSupergraph().getCFG(getSrc())
				.getExceptionalSuccessors(getSrc().getDelegate())
				.contains(getDest().getDelegate()) && getDest().isExitBlock()) {
			// exceptional flow to the exit block: d is no longer in the local frame,
			// so this exit isn't a meaningful return value for the caller
			in = TrackedCallSite.makeExceptional(in);
		}
		// At this point in holds its exceptional form when the edge is exceptional into the exit
		// block, so phiOut sees that form.
		out.addAll(phiOut(in, getSrc(), getDest()));
		
		return limit(out);
	}

	@Override
	public String toString() {
		return "CallToNoneFlow";
	}
}

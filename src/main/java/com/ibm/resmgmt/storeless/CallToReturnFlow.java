/*
 * Flow function for the call-to-return edge of a call site, carrying the part of a fact that
 * bypasses the callee. getTargets skips the edge when ignoreEdgeFrom rejects the resolved declared
 * target and skips facts matching the sink. It then asks projectToCalleeEntry for the paths that
 * bypass the callee, and a null answer yields no fact. A surviving fact is marked exceptional on
 * an exceptional edge into the exit block, then passed through phiOut and limit.
 */
package com.ibm.resmgmt.storeless;

import com.ibm.resmgmt.storeless.ap.AccessPath;
import com.ibm.resmgmt.storeless.ap.IAccessPath;
import com.ibm.resmgmt.storeless.result.Results;
import com.ibm.resmgmt.storeless.tracked.ITrackedCallSite;
import com.ibm.resmgmt.storeless.tracked.TrackedCallSite;
import com.ibm.wala.dataflow.IFDS.ICFGSupergraph;
import com.ibm.wala.dataflow.IFDS.IUnaryFlowFunction;
import com.ibm.wala.ipa.cfg.BasicBlockInContext;
import com.ibm.wala.ssa.SSAAbstractInvokeInstruction;
import com.ibm.wala.ssa.analysis.IExplodedBasicBlock;
import com.ibm.wala.util.collections.HashSetFactory;
import com.ibm.wala.util.intset.IntSet;

import java.util.Iterator;
import java.util.Set;

public class CallToReturnFlow extends AbstractFlow implements IUnaryFlowFunction {

	
	public static CallToReturnFlow createCallToReturnFlow(	AccessPathMustSetDomain domain,
														ICFGSupergraph supergraph, 
														BasicBlockInContext<IExplodedBasicBlock> src,
														BasicBlockInContext<IExplodedBasicBlock> dest,
														Results results) {
		return new CallToReturnFlow(domain, supergraph, src, dest, results);
	}

	private final SSAAbstractInvokeInstruction call;
	
	protected CallToReturnFlow(	AccessPathMustSetDomain domain,
								ICFGSupergraph supergraph, 
								BasicBlockInContext<IExplodedBasicBlock> src,
								BasicBlockInContext<IExplodedBasicBlock> dest,
								Results results) {
		super(domain, supergraph, src, dest, results);
		
		// As in the other call flows, the source block must end in an invoke instruction, or this
		// cast throws.
		this.call = (SSAAbstractInvokeInstruction) src.getLastInstruction();
	}

	@Override
	public IntSet getTargets(int d1) {
		// Only the single method resolved from the declared target is consulted here, not the full
		// set of possible targets.
		if (ignoreEdgeFrom(getSrc(), getSupergraph().getClassHierarchy().resolveMethod(call.getDeclaredTarget()))) {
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

		// now extract to callee entry
		ITrackedCallSite pce = projectToCalleeEntry(in, call);
		// A null projection leaves out empty, so limit receives an empty set.
		if (pce != null) {
			if (getSupergraph().getCFG(getSrc())
					.getExceptionalSuccessors(getSrc().getDelegate())
					.contains(getDest().getDelegate()) && getDest().isExitBlock()) {
				// exceptional flow to the exit block: d is no longer in the local frame,
				// so this exit isn't a meaningful return value for the caller
				pce = TrackedCallSite.makeExceptional(pce);
			}
			out.addAll(phiOut(pce, getSrc(), getDest()));
		}
		return limit(out);
	}
	
	/**
	 * Returns the tracked call site restricted to the paths that bypass the callee, or null if there are none
	 * or some path is passed to the callee.
	 */
	public ITrackedCallSite projectToCalleeEntry(ITrackedCallSite in, SSAAbstractInvokeInstruction call) {
		final Set<IAccessPath> sendToCallee = HashSetFactory.make(7);
		final Set<IAccessPath> sendToCalleeAsExtern = HashSetFactory.make(7);
		
		nxt: for (Iterator<IAccessPath> iterator = in.getAPSet().iterator(); iterator.hasNext();) {
			IAccessPath ap =  iterator.next();
			
			// The split mirrors CallFlow.projectToCalleeEntry. Static-rooted paths and locals
			// passed as positional arguments go to sendToCallee, while unpassed locals and extern
			// paths go to sendToCalleeAsExtern.
			if (AccessPath.isRootedAtStaticField(ap)) {
				sendToCallee.add(ap);
			} else if (AccessPath.isRootedAtLocal(ap)) {
				for (int i = 0; i < call.getNumberOfPositionalParameters(); i++) {
					final int actual = call.getUse(i);
					if (AccessPath.isRootedAtLocal(actual, ap)) {
						sendToCallee.add(ap);
						continue nxt;
					}
				}
				sendToCalleeAsExtern.add(ap);
			} else {
				assert AccessPath.isExtern(ap);
				sendToCalleeAsExtern.add(ap);
			}
		}
		// Each path lands in exactly one of the two sets, so their sizes must add up to the input
		// size.
		assert in.getAPSet().size() == sendToCallee.size() + sendToCalleeAsExtern.size();
		// If any path reaches the callee, the callee edge carries this fact and nothing is kept on
		// the bypass edge.
		if (!sendToCallee.isEmpty()) {
			// all goes callee
			return null;
		}
	
		
		// check self effect
		Set<IAccessPath> bypassCallee = HashSetFactory.make(7);
		// Keeps only the extern-bound paths for which ga.mayEffect is false. For example, with
		// {v5.f, e} where the call does not pass v5, both paths are candidates, and if mayEffect
		// holds for e alone, only v5.f is kept.
		for (IAccessPath ap: sendToCalleeAsExtern) {
			if (!ga.mayEffect(ap)) {
				bypassCallee.add(ap);
			}
		}

		// An empty input set also arrives here with nothing to keep, so it returns null too.
		if (bypassCallee.isEmpty()) {
			return null;
		} else {
			return TrackedCallSite.make(in, bypassCallee); 
		}
	}
}

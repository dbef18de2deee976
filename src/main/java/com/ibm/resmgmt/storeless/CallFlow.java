/*
 * Flow function for the edge from a call site into a callee entry, turning a caller's tracked fact
 * into the callee's fact. createCallFlow rejects sources that are exit blocks, and the constructor
 * takes the invoke instruction that ends the source block. getTargets skips facts matching the
 * sink and sends the rest through the static projectToCalleeEntry, which rewrites each access path
 * in terms of the callee's parameters before limit is applied. A fact that would reach the callee
 * holding only extern paths is dropped, so the callee gets no fact for it.
 */
package com.ibm.resmgmt.storeless;

import com.ibm.resmgmt.storeless.ap.AccessPath;
import com.ibm.resmgmt.storeless.ap.IAPRoot;
import com.ibm.resmgmt.storeless.ap.IAccessPath;
import com.ibm.resmgmt.storeless.ap.IPathElement;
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

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class CallFlow extends AbstractFlow implements IUnaryFlowFunction {

	public static CallFlow createCallFlow(	AccessPathMustSetDomain domain,
														ICFGSupergraph supergraph, 
														BasicBlockInContext<IExplodedBasicBlock> src,
														BasicBlockInContext<IExplodedBasicBlock> dest,
														Results results) {
		if (src.isExitBlock()) {
			throw new IllegalArgumentException("Illegal to have normal flow from an exit block " + src + " " + dest);
		}
		return new CallFlow(domain, supergraph, src, dest, results);
	}
	
	private final SSAAbstractInvokeInstruction call;
	
	private CallFlow (	AccessPathMustSetDomain domain,
						ICFGSupergraph supergraph, 
						BasicBlockInContext<IExplodedBasicBlock> src,
						BasicBlockInContext<IExplodedBasicBlock> dest,
						Results results) {
		super(domain, supergraph, src, dest, results);
		
		// The source block must end in an invoke, because any other last instruction makes this
		// cast throw ClassCastException.
		this.call = (SSAAbstractInvokeInstruction) src.getLastInstruction();
	}
	
	@Override
	public IntSet getTargets(int d1) {
		if (isMatchingSink(getDomain().getMappedObject(d1))) {
			debugIgnore(getSrc(), getDest());

			// do nothing!!!
			return empty();
		}
		debugProcess(getSrc(), getDest());

		ITrackedCallSite in = getDomain().getMappedObject(d1);
		assert in != null;
		
		// At most one fact comes back, because the projection returns either an empty set or a
		// singleton.
		final Set<ITrackedCallSite> out = projectToCalleeEntry(in, call);
		
		return limit(out);
	}



	/**
	 * Returns true when every path is extern, and also for an empty set, since the loop then never
	 * returns false.
	 */
	private static boolean containsOnlyExts(Set<IAccessPath> mustPaths) {
		for (IAccessPath ap : mustPaths) {
			if (AccessPath.isExtern(ap)) {
				// extern paths don't count
			} else {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Maps the caller's access paths onto the callee's formals; paths not passed to the callee become extern.
	 */
	public static Set<ITrackedCallSite> projectToCalleeEntry(ITrackedCallSite in, SSAAbstractInvokeInstruction call) {
		final Set<IAccessPath> mustPaths = HashSetFactory.make(7);

		nxt: for (Iterator<IAccessPath> iterator = in.getAPSet().iterator(); iterator.hasNext();) {
			IAccessPath ap =  iterator.next();
			
			// Static fields need no renaming across the call, so these paths go to the callee as
			// they are.
			if (AccessPath.isRootedAtStaticField(ap)) {
				// unchanged
				mustPaths.add(ap);
				continue;
			} else if (AccessPath.isRootedAtLocal(ap)) {
				// Scans the positional arguments in order and binds the path to the first position
				// whose value number is the path's root local. For example, if getUse(1) is 7 and
				// the path is v7.f, the path becomes local(2).f, since WALA numbers a callee's
				// parameters from 1.
				for (int i = 0; i < call.getNumberOfPositionalParameters(); i++) {
					final int actual = call.getUse(i);
					if (AccessPath.isRootedAtLocal(actual, ap)) {
						// local(i + 1) + ap.path
						List<IPathElement> suffix = AccessPath.suffix(ap);
						IAPRoot formal = AccessPath.localAP(i+1);
						mustPaths.add(AccessPath.append(formal, suffix));
						continue nxt;
					}
				}
				// escape!
				mustPaths.add(AccessPath.mkExtern(ap));
			} else {
				// Any path rooted neither at a static field nor at a local is expected to be
				// extern already, and it stays extern.
				assert AccessPath.isExtern(ap);
				mustPaths.add(AccessPath.mkExtern(ap));
			}
		}
		// A set with no static-rooted or formal-rooted path gives the callee nothing it can name,
		// so no callee fact is produced.
		if (mustPaths.isEmpty() || containsOnlyExts(mustPaths)) {
			return Collections.emptySet();
		}
		
		return Collections.singleton(TrackedCallSite.make(in, mustPaths));		
	}
	
	@Override
	public String toString() {
		return "CallFlow";
	}	
}

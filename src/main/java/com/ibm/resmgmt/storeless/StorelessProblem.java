/*
 * Defines the IFDS problem solved by the storeless analysis. The constructor builds an
 * interprocedural supergraph from the call graph, a fresh access-path domain, and flow functions
 * that share that domain and supergraph. For each specified call site, initialSeeds finds the
 * tracked value, which is either the receiver or the returned value. It wraps that value as a
 * local access path inside a tracked call site and registers it in the domain to obtain a factoid
 * number. It then emits a path edge from the caller's entry to each normal successor of the call.
 * The domain gets its first factoids during seeding.
 */
package com.ibm.resmgmt.storeless;

import com.ibm.resmgmt.storeless.ap.AccessPath;
import com.ibm.resmgmt.storeless.ap.LocalAP;
import com.ibm.resmgmt.storeless.result.Results;
import com.ibm.resmgmt.storeless.spec.ITemporalSpecification;
import com.ibm.resmgmt.storeless.tracked.ITrackedCallSite;
import com.ibm.resmgmt.storeless.tracked.TrackedCallSite;
import com.ibm.wala.cfg.ControlFlowGraph;
import com.ibm.wala.classLoader.CallSiteReference;
import com.ibm.wala.dataflow.IFDS.ICFGSupergraph;
import com.ibm.wala.dataflow.IFDS.IMergeFunction;
import com.ibm.wala.dataflow.IFDS.IPartiallyBalancedFlowFunctions;
import com.ibm.wala.dataflow.IFDS.ISupergraph;
import com.ibm.wala.dataflow.IFDS.PartiallyBalancedTabulationProblem;
import com.ibm.wala.dataflow.IFDS.PathEdge;
import com.ibm.wala.dataflow.IFDS.TabulationDomain;
import com.ibm.wala.ipa.callgraph.AnalysisCache;
import com.ibm.wala.ipa.callgraph.CGNode;
import com.ibm.wala.ipa.callgraph.CallGraph;
import com.ibm.wala.ipa.callgraph.propagation.rta.CallSite;
import com.ibm.wala.ipa.cfg.BasicBlockInContext;
import com.ibm.wala.ipa.cfg.ExplodedInterproceduralCFG;
import com.ibm.wala.ssa.IR;
import com.ibm.wala.ssa.ISSABasicBlock;
import com.ibm.wala.ssa.SSAAbstractInvokeInstruction;
import com.ibm.wala.ssa.SSAInstruction;
import com.ibm.wala.ssa.analysis.IExplodedBasicBlock;
import com.ibm.wala.util.collections.HashSetFactory;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class StorelessProblem
implements PartiallyBalancedTabulationProblem<BasicBlockInContext<IExplodedBasicBlock>, CGNode, ITrackedCallSite> {

	// member variables
	private final ICFGSupergraph supergraph;
	private final AccessPathMustSetDomain domain;
	private final StorelessFlowFunctions flow;
	private final Map<CallSite, ITemporalSpecification> tempSpecs;

	StorelessProblem(CallGraph cg, AnalysisCache analysisCache, Map<CallSite, ITemporalSpecification> tempSpecs, Results results) {
		this.supergraph = ICFGSupergraph.make(cg);
		domain = new AccessPathMustSetDomain();
		flow = new StorelessFlowFunctions(domain, supergraph, results);
		this.tempSpecs = tempSpecs;
	}

	@Override
	public BasicBlockInContext<IExplodedBasicBlock> getFakeEntry(BasicBlockInContext<IExplodedBasicBlock> node) {
		// The first entry block of the node's procedure serves as its fake entry, which the
		// partially balanced solver uses when propagating from a seed's procedure out to callers.
		return supergraph.getEntriesForProcedure(supergraph.getProcOf(node))[0];
	}

	@Override
	public IPartiallyBalancedFlowFunctions<BasicBlockInContext<IExplodedBasicBlock>> getFunctionMap() {
		return flow;
	}

	@Override
	public TabulationDomain<ITrackedCallSite, BasicBlockInContext<IExplodedBasicBlock>> getDomain() {
		return domain;
	}

	@Override
	public IMergeFunction getMergeFunction() {
		// Returning null supplies no merge function, so distinct factoids reaching the same block
		// are propagated separately.
		return null;
	}

	@Override
	public ISupergraph<BasicBlockInContext<IExplodedBasicBlock>, CGNode> getSupergraph() {
		return supergraph;
	}

	///////////////////////////////////////////////////////////////////////
	// Seeds
	///////////////////////////////////////////////////////////////////////

	/* (non-Javadoc)
	 * @see com.ibm.wala.dataflow.IFDS.TabulationProblem#initialSeeds()
	 */
	@Override
	public Collection<PathEdge<BasicBlockInContext<IExplodedBasicBlock>>> initialSeeds() {
		Collection<PathEdge<BasicBlockInContext<IExplodedBasicBlock>>> result = HashSetFactory.make();
		// Each map entry produces seeds independently, and duplicate path edges collapse in the
		// hash set.
		for (Map.Entry<CallSite,ITemporalSpecification> entry : tempSpecs.entrySet()) {
			CallSite site = entry.getKey();
			ITemporalSpecification tempSpec = entry.getValue();
			CGNode caller = site.getNode();
			CallSiteReference s = site.getSite();
			result.addAll(computeSourcePathEdges(caller, s, tempSpec));
		}
		return result;
	}

	private Collection<PathEdge<BasicBlockInContext<IExplodedBasicBlock>>>
	computeSourcePathEdges(CGNode caller, CallSiteReference site, ITemporalSpecification tempSpec) {

		try {
			Set<PathEdge<BasicBlockInContext<IExplodedBasicBlock>>> result = HashSetFactory.make();

			// Get the place holder for the local that we are looking for
			IR ir = caller.getIR();
			ExplodedInterproceduralCFG icfg = supergraph.getICFG();
			ControlFlowGraph<SSAInstruction, IExplodedBasicBlock> cfg = icfg.getCFG(caller);
			// A single call site reference can map to several basic blocks; each block's invoke is
			// seeded separately.
			for (ISSABasicBlock bb : ir.getBasicBlocksForCall(site)) {
				// The invoke is the last instruction of each block returned for the call.
				SSAAbstractInvokeInstruction s = (SSAAbstractInvokeInstruction) ir.getInstructions()[bb.getLastInstructionIndex()];
				int vn;
				// The receiver is use 0 of a non-static invoke; otherwise the call's defined
				// value, i.e. its result, is tracked.
				if (tempSpec.useReceiver()) {
					assert (!site.isStatic());
					vn = s.getUse(0);
				}
				else {
					assert (s.hasDef());
					vn = s.getDef();
				}
				LocalAP ap = AccessPath.localAP(vn);
				ITrackedCallSite tcs = TrackedCallSite.make(ap, new CallSite(site, caller), tempSpec);
				// The returned index is the factoid that identifies this tracked call site in path
				// edges.
				int factoid = domain.add(tcs);
				// Add the seed
				BasicBlockInContext<IExplodedBasicBlock> entry = 
						supergraph.getEntriesForProcedure(caller)[0];
				IExplodedBasicBlock b =
						cfg.getBlockForInstruction(bb.getLastInstructionIndex());
				// In the exploded CFG each instruction has its own block, so the invoke's
				// instruction index locates the block directly.
				Collection<IExplodedBasicBlock> nsucc = cfg.getNormalSuccessors(b);
	
				// Normal successors
				for (IExplodedBasicBlock succ : nsucc) {
					BasicBlockInContext<IExplodedBasicBlock> block = 
							supergraph.getLocalBlock(caller, succ.getNumber());
					PathEdge<BasicBlockInContext<IExplodedBasicBlock>> pe =
							PathEdge.createPathEdge(
									entry, factoid, block, factoid);
					result.add(pe);
				}
			}
			return result;

		}
		catch (IllegalArgumentException e){
			// Any IllegalArgumentException discards every edge built so far for this call site.
			// For example, if the second of two blocks fails, the first block's edges are dropped
			// as well.
			return Collections.emptySet();
		}
	}

}

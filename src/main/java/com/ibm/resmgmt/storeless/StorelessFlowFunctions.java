/*
 * Supplies the IFDS tabulation solver with a flow function for each kind of supergraph edge by
 * delegating to a factory on a separate flow class. All six factories receive the same domain,
 * supergraph and results object, so every flow function shares one factoid numbering and reports
 * into one result sink. Unbalanced returns reuse the return-flow factory.
 */
package com.ibm.resmgmt.storeless;

import com.ibm.resmgmt.storeless.result.Results;
import com.ibm.wala.dataflow.IFDS.ICFGSupergraph;
import com.ibm.wala.dataflow.IFDS.IFlowFunction;
import com.ibm.wala.dataflow.IFDS.IPartiallyBalancedFlowFunctions;
import com.ibm.wala.dataflow.IFDS.IUnaryFlowFunction;
import com.ibm.wala.ipa.cfg.BasicBlockInContext;
import com.ibm.wala.ssa.analysis.IExplodedBasicBlock;

public class StorelessFlowFunctions
implements IPartiallyBalancedFlowFunctions<BasicBlockInContext<IExplodedBasicBlock>>{

	// member variables
	private final AccessPathMustSetDomain domain;
	private final ICFGSupergraph supergraph;
	private final Results results;

	// constructor
	StorelessFlowFunctions(AccessPathMustSetDomain domain, ICFGSupergraph supergraph, Results results) {
		this.domain = domain;
		this.supergraph = supergraph;
		this.results = results;

	}

	@Override
	public IFlowFunction getUnbalancedReturnFlowFunction(
			BasicBlockInContext<IExplodedBasicBlock> src,
			BasicBlockInContext<IExplodedBasicBlock> dest) {
		// An unbalanced return has no matching call on the current path, so null is passed as the
		// call block.
		return ReturnFlow.createReturnFlow(domain, supergraph, null, src, dest, results);
	}

	@Override
	public IUnaryFlowFunction getCallFlowFunction(
			BasicBlockInContext<IExplodedBasicBlock> src,
			BasicBlockInContext<IExplodedBasicBlock> dest, 
			BasicBlockInContext<IExplodedBasicBlock> ret) {
		// The return block argument is ignored; the call flow is built from the call block and the
		// callee entry only.
		return CallFlow.createCallFlow(domain, supergraph, src, dest, results);
	}

	@Override
	public IUnaryFlowFunction getCallNoneToReturnFlowFunction(
			BasicBlockInContext<IExplodedBasicBlock> src,
			BasicBlockInContext<IExplodedBasicBlock> dest) {
		return CallToNoneFlow.createCallToNoneFlow(domain, supergraph, src, dest, results);
	}

	@Override
	public IUnaryFlowFunction getCallToReturnFlowFunction(
			BasicBlockInContext<IExplodedBasicBlock> src,
			BasicBlockInContext<IExplodedBasicBlock> dest) {
		// Call-to-return edges pass facts around a call that has callees, while the call-to-none
		// factory handles calls for which no callee is analysed.
		return CallToReturnFlow.createCallToReturnFlow(domain, supergraph, src, dest, results);
	}

	@Override
	public IUnaryFlowFunction getNormalFlowFunction(
			BasicBlockInContext<IExplodedBasicBlock> src,
			BasicBlockInContext<IExplodedBasicBlock> dest) {
		return NormalFlow.createNormalFlow(domain, supergraph, src, dest, results);
	}

	@Override
	public IFlowFunction getReturnFlowFunction(
			BasicBlockInContext<IExplodedBasicBlock> call,
			BasicBlockInContext<IExplodedBasicBlock> src,
			BasicBlockInContext<IExplodedBasicBlock> dest) {
		return ReturnFlow.createReturnFlow(domain, supergraph, call, src, dest, results);
	}

}

/*
 * Runs a bounded, partially balanced tabulation, handing the problem, step bound and monitor to
 * the base solver unchanged. The only addition is optional progress output during propagation.
 */
package com.ibm.resmgmt.storeless;

import com.ibm.resmgmt.storeless.tracked.ITrackedCallSite;
import com.ibm.wala.dataflow.IFDS.BoundedPartiallyBalancedSolver;
import com.ibm.wala.dataflow.IFDS.PartiallyBalancedTabulationProblem;
import com.ibm.wala.ipa.callgraph.CGNode;
import com.ibm.wala.ipa.cfg.BasicBlockInContext;
import com.ibm.wala.ssa.analysis.IExplodedBasicBlock;

import com.ibm.wala.util.MonitorUtil.IProgressMonitor;

public class StorelessSolver extends
BoundedPartiallyBalancedSolver<BasicBlockInContext<IExplodedBasicBlock>, CGNode, ITrackedCallSite> {

	/**
	 * This static flag is false here, so the progress print is skipped.
	 */
	private static boolean VERBOSE = false;

	// constructors
	protected StorelessSolver(
			PartiallyBalancedTabulationProblem<BasicBlockInContext<IExplodedBasicBlock>, CGNode, ITrackedCallSite> p,
			int bound, IProgressMonitor monitor) {
		super(p, bound, monitor);
	}
	
	@Override
	protected boolean propagate(BasicBlockInContext<IExplodedBasicBlock> s_p, int i,
			BasicBlockInContext<IExplodedBasicBlock> n, int j) {
		if (VERBOSE) {
			// The step count is read before the current propagation runs. For example, a count of
			// 20000 prints "20000 ...".
			if (getNumSteps() % 10000 == 0) System.out.println(getNumSteps() + " ...");
		}
		return super.propagate(s_p, i, n, j);

	}

}

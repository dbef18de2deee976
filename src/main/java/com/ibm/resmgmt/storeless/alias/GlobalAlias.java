package com.ibm.resmgmt.storeless.alias;

import com.ibm.resmgmt.storeless.ap.IAccessPath;
import com.ibm.wala.ipa.cfg.BasicBlockInContext;
import com.ibm.wala.ssa.analysis.ExplodedControlFlowGraph.ExplodedBasicBlock;

public class GlobalAlias {
	
	// member variables
	@SuppressWarnings("unused")
	private final BasicBlockInContext<ExplodedBasicBlock> src;
	
	// constructor
	public GlobalAlias(BasicBlockInContext<ExplodedBasicBlock> src) {
		this.src = src;
	}
	
	/**
	 * Always false, so no access path is ever treated as affected by global aliasing. src is never
	 * read.
	 */
	public boolean mayEffect(IAccessPath ap) {
		return false;
	}
	
	

}

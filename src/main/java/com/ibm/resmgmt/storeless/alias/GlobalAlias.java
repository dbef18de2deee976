/*
 * Keeps a source block that is never read, and mayEffect answers false for every access path, so
 * callers never see a path affected at that block.
 */
package com.ibm.resmgmt.storeless.alias;

import com.ibm.resmgmt.storeless.ap.IAccessPath;
import com.ibm.wala.ipa.cfg.BasicBlockInContext;
import com.ibm.wala.ssa.analysis.IExplodedBasicBlock;

public class GlobalAlias {
	
	// member variables
	@SuppressWarnings("unused")
	private final BasicBlockInContext<IExplodedBasicBlock> src;
	
	// constructor
	public GlobalAlias(BasicBlockInContext<IExplodedBasicBlock> src) {
		this.src = src;
	}
	
	public boolean mayEffect(IAccessPath ap) {
		return false;
	}
	
	

}

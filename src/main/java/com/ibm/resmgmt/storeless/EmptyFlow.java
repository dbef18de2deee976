/*
 * Flow function that kills every fact: a single shared instance, reached through empty(), whose
 * getTargets ignores d1 and returns a new empty set on each call.
 */
package com.ibm.resmgmt.storeless;

import com.ibm.wala.dataflow.IFDS.IUnaryFlowFunction;
import com.ibm.wala.util.intset.IntSet;
import com.ibm.wala.util.intset.MutableSparseIntSet;

public final class EmptyFlow implements IUnaryFlowFunction {
	private EmptyFlow() {}
	private final static EmptyFlow empty = new EmptyFlow();
	public static EmptyFlow empty() {
		return empty;
	}
	@Override
	public IntSet getTargets(int d1) {
		return MutableSparseIntSet.makeEmpty();
	}
	@Override
	public String toString() {
		return "EmptyFlow";
	}
}

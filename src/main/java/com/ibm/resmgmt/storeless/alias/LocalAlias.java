/*
 * Answers intraprocedural alias questions about access paths using one method's IR and SSA def-use
 * information. getAliases takes a path rooted at a local value number and renames that root in two
 * ways. The first is through the instruction that defined the local: an instance-field,
 * static-field or array load. The second is through each store that writes the local into an
 * instance field, static field or array element. Each new name keeps the original suffix and is
 * expanded recursively until AbstractFlow.overLimit rejects it. mayAlias reports true when the two
 * paths are equal or when their alias sets, each including the path itself, share a member.
 */
package com.ibm.resmgmt.storeless.alias;

import com.ibm.resmgmt.storeless.AbstractFlow;
import com.ibm.resmgmt.storeless.ap.AccessPath;
import com.ibm.resmgmt.storeless.ap.IAccessPath;
import com.ibm.resmgmt.storeless.ap.IPathElement;
import com.ibm.resmgmt.storeless.ap.LocalAP;
import com.ibm.wala.classLoader.IField;
import com.ibm.wala.ssa.DefUse;
import com.ibm.wala.ssa.IR;
import com.ibm.wala.ssa.SSAArrayLoadInstruction;
import com.ibm.wala.ssa.SSAArrayStoreInstruction;
import com.ibm.wala.ssa.SSAGetInstruction;
import com.ibm.wala.ssa.SSAInstruction;
import com.ibm.wala.ssa.SSAPutInstruction;
import com.ibm.wala.util.collections.HashSetFactory;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class LocalAlias {
	
	// member variables
	private static boolean VERBOSE = false;
	
	// static methods
	public static boolean mayAlias(IAccessPath ap1, IAccessPath ap2, IR ir, DefUse du) {
		
		if (VERBOSE) {
			System.err.print("Alias Check -- AP1 = " + ap1 + ", AP2 = " + ap2);
		}
		// Equal paths return early, before either alias set is built.
		if (ap1.equals(ap2)) {
			if (VERBOSE) {
				System.err.println(" :: TRUE");
			}
			return true;
		}
			
		Collection<IAccessPath> c1 = getAliases(ap1, ir, du);
		// getAliases builds a new set on each call, so adding the path itself changes no other
		// result.
		c1.add(ap1);
		Collection<IAccessPath> c2 = getAliases(ap2, ir, du);
		c2.add(ap2);
		// For example, if v5 was loaded from v3.g, a path rooted at v5 gets a name rooted at v3.g
		// with the same suffix; a second path with that name makes the sets meet.
		for (IAccessPath iap1 : c1) {				
			if (c2.contains(iap1)) {
				if (VERBOSE) {
					System.err.println(" :: TRUE");
				}
				return true;
			}
		}
		if (VERBOSE) {
			System.err.println(" :: FALSE");
		}
		return false;
	}
	
	public static Collection<IAccessPath> 
	getAliases(IAccessPath ap, IR ir, DefUse du) {
		Collection<IAccessPath> result = HashSetFactory.make();
		
		// A path not rooted at a local, such as one rooted at a static field, gets an empty alias
		// set.
		if (!AccessPath
				.isRootedAtLocal(ap)) {
			return result;
		}
		LocalAP local = AccessPath
				.getLocalRoot(ap);
		SSAInstruction def = du.getDef(local.getValueNumber());
		// The instanceof tests are false for a missing definition, so a local without a defining
		// instruction gets only store-based aliases.
		if (def instanceof SSAGetInstruction) {
			SSAGetInstruction g = (SSAGetInstruction) def;
			if (!g.isStatic()) {
				// Instance field Load
				IField f = ir.getMethod().getClassHierarchy()
						.resolveField(g.getDeclaredField());
				// A field that does not resolve in the class hierarchy contributes no alias.
				if (f != null) {
					int refVn = g.getRef();
					IAccessPath dot = AccessPath.fieldAccess(refVn, f);
					List<IPathElement> suffix = AccessPath.suffix(ap);
					IAccessPath name = AccessPath.append(dot, suffix);
					// Each field or array rename adds a path element, so this limit is what ends
					// the recursion. A name over the limit is neither added nor expanded.
					if (!AbstractFlow.overLimit(name)) {
						result.add(name);
						result.addAll(getAliases(name, ir, du));
					}
				} 
			}
			else {
				// Static Field Load
				IField f = ir.getMethod().getClassHierarchy().resolveField(g.getDeclaredField());
				if (f != null) {
					IAccessPath sf = AccessPath.staticFieldAP(f);
					List<IPathElement> suffix = AccessPath.suffix(ap);
					IAccessPath name = AccessPath.append(sf, suffix);
					if (!AbstractFlow.overLimit(name)) {
						result.add(name);
						// A static-field root is not a local, so this recursive call returns an
						// empty set at once.
						result.addAll(getAliases(name, ir, du));
					}
				}
			}
		}
		if (def instanceof SSAArrayLoadInstruction) {
			SSAArrayLoadInstruction al = (SSAArrayLoadInstruction) def;
			int refVn = al.getArrayRef();
			// The array access carries no index, so all elements of an array share one name.
			IAccessPath arr = AccessPath.arrayAccess(refVn);
			List<IPathElement> suffix = AccessPath.suffix(ap);
			IAccessPath name = AccessPath.append(arr, suffix);
			if (!AbstractFlow.overLimit(name)) {
				result.add(name);
				result.addAll(getAliases(name, ir, du));
			}
		}
		Iterator<SSAInstruction> it = du.getUses(local.getValueNumber());
		while (it.hasNext()) {
			SSAInstruction use = it.next();
			if (use instanceof SSAPutInstruction) {
				SSAPutInstruction p = (SSAPutInstruction) use;
				// The local can also be the base of a put; only stores that write it as the value
				// create an alias.
				if (local.getValueNumber() == p.getVal()) {
					if (!p.isStatic()) {
						IField f = ir.getMethod().getClassHierarchy()
								.resolveField(p.getDeclaredField());
						if (f != null) {
							int refVn = p.getRef();
							IAccessPath dot = AccessPath.fieldAccess(refVn, f);
							List<IPathElement> suffix = AccessPath.suffix(ap);
							IAccessPath name = AccessPath.append(dot, suffix);
							if (!AbstractFlow.overLimit(name)) {
								result.add(name);
								result.addAll(getAliases(name, ir, du));
							}
						}
					}
					else {
						IField f = ir.getMethod().getClassHierarchy().resolveField(p.getDeclaredField());
						if (f != null) {
							IAccessPath dot = AccessPath.staticFieldAP(f);
							List<IPathElement> suffix = AccessPath.suffix(ap);
							IAccessPath name = AccessPath.append(dot, suffix);
							if (!AbstractFlow.overLimit(name)) {
								result.add(name);
								result.addAll(getAliases(name, ir, du));
							}
						}
					}
				}
			}
			if (use instanceof SSAArrayStoreInstruction) {
				SSAArrayStoreInstruction as = (SSAArrayStoreInstruction) use;
				// Uses of the local as the array reference or index are skipped; only stores of it
				// as the element create an alias.
				if (local.getValueNumber() == as.getValue()) {
					int refVn = as.getArrayRef();
					IAccessPath arr = AccessPath.arrayAccess(refVn);
					List<IPathElement> suffix = AccessPath.suffix(ap);
					IAccessPath name = AccessPath.append(arr, suffix);
					if (!AbstractFlow.overLimit(name)) {
						result.add(name);
						result.addAll(getAliases(name, ir, du));
					}
				}
			}
		}
		return result;
	}

}

/*
 * Immutable value object that names one call site inside a method analysed under a particular
 * context. equals and hashCode cover all three fields and accept nulls in each, so two instances
 * built from equal method, context and call site are interchangeable as map or set keys.
 */
package com.ibm.resmgmt.storeless;

import com.ibm.wala.classLoader.CallSiteReference;
import com.ibm.wala.classLoader.IMethod;
import com.ibm.wala.ipa.callgraph.Context;

public class CallSiteInNode {

	/**
	 * Plain factory that checks no field, so any of the three may be null.
	 */
	public static CallSiteInNode createCallSiteInNode(IMethod method, Context context, CallSiteReference callSiteReference) {
		return new CallSiteInNode(method, context, callSiteReference);
	}

	private final IMethod method;
	private final Context context;
	private final CallSiteReference callSiteReference;

	private CallSiteInNode(IMethod method, Context context, CallSiteReference callSiteReference) {
		this.method = method;
		this.context = context;
		this.callSiteReference = callSiteReference;
	}

	/**
	 * @return the method
	 */
	public IMethod getMethod() {
		return method;
	}

	/**
	 * @return the context
	 */
	public Context getContext() {
		return context;
	}

	/**
	 * @return the callSiteReference
	 */
	public CallSiteReference getCallSiteReference() {
		return callSiteReference;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Standard 31-multiplier combination in which a null field contributes 0, matching equals,
		// which treats two nulls as equal.
		result = prime * result + ((callSiteReference == null) ? 0 : callSiteReference.hashCode());
		result = prime * result + ((context == null) ? 0 : context.hashCode());
		result = prime * result + ((method == null) ? 0 : method.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Compares exact classes rather than using instanceof, so a subclass instance never equals
		// a CallSiteInNode.
		if (getClass() != obj.getClass())
			return false;
		CallSiteInNode other = (CallSiteInNode) obj;
		if (callSiteReference == null) {
			if (other.callSiteReference != null)
				return false;
		} else if (!callSiteReference.equals(other.callSiteReference))
			return false;
		if (context == null) {
			if (other.context != null)
				return false;
		} else if (!context.equals(other.context))
			return false;
		if (method == null) {
			if (other.method != null)
				return false;
		} else if (!method.equals(other.method))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "(" + method + "," + context + ") " + callSiteReference;
	}

}

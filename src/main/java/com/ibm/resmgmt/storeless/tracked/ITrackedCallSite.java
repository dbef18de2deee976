/*
 * Describes a call site being tracked against a temporal specification, with its access paths and
 * an exceptional-path flag.
 */
package com.ibm.resmgmt.storeless.tracked;

import com.ibm.resmgmt.storeless.ap.IAccessPath;
import com.ibm.resmgmt.storeless.spec.ITemporalSpecification;
import com.ibm.wala.ipa.callgraph.propagation.rta.CallSite;

import java.util.Set;

public interface ITrackedCallSite {

  CallSite callSite();

  Set<IAccessPath> getAPSet();

  ITemporalSpecification spec();

  boolean isExceptional();

}

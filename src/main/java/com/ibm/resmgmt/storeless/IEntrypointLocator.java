/*
 * Supplies the set of methods an analysis starts from for a class hierarchy.
 */
package com.ibm.resmgmt.storeless;

import com.ibm.wala.classLoader.IMethod;
import com.ibm.wala.ipa.cha.IClassHierarchy;

import java.util.Set;

public interface IEntrypointLocator {

	Set<IMethod> locateEntrypoints(IClassHierarchy cha);
}

package com.ibm.resmgmt.storeless.ap;

/**
 * Kinds of roots of access paths: param/return (local) or global variable
 *
 */

public interface IAPRoot extends IAccessPath {

}

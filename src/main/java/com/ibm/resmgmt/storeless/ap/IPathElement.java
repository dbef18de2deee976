package com.ibm.resmgmt.storeless.ap;

/**
 * A path element; either field access or array contents access
 *
 */

public interface IPathElement {
  
  /**
   * hasPrefix calls this on the prefix's element, passing the path's element.
   */
  boolean matches(IPathElement other); 
}

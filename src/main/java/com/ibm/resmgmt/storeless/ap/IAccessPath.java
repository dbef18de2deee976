package com.ibm.resmgmt.storeless.ap;

public interface IAccessPath {
  /**
   * LOCAL and STATIC_FIELD are roots; LIST is a root plus elements; EXTERN wraps another path.
   */
  public static enum Kind {
    LOCAL,
    LIST,
    STATIC_FIELD,
    EXTERN
  }
  /** Return the kind of this access path */
  Kind getKind();

  /** Returns length of this access path */
  int length();
  
}

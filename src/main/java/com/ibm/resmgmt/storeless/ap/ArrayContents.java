package com.ibm.resmgmt.storeless.ap;

/**
 * The path element for the contents of an array. Paths carry no index, so one shared instance
 * stands for every element.
 */
public class ArrayContents implements IPathElement {

  private static final ArrayContents singleton = new ArrayContents();

  public static ArrayContents singleton() {
    return singleton;
  }

  private ArrayContents() {
  }

  /**
   * Matches array contents only, never a field element.
   */
  @Override
  public boolean matches(IPathElement other) {
    return other instanceof ArrayContents;
  }

  @Override
  public String toString() {
    return "[]";
  }
}

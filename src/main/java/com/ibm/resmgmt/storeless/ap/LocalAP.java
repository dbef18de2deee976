package com.ibm.resmgmt.storeless.ap;

/**
 * An access path rooted at a local variable, named by its value number. The return value is the
 * local -1 (see AccessPath.returnValue).
 */
public class LocalAP implements IAPRoot {

  private final int valueNumber;

  public static LocalAP createLocalAP(int vn) {
    return new LocalAP(vn);
  }

  private LocalAP(int vn) {
    this.valueNumber = vn;
  }

  public int getValueNumber() {
    return valueNumber;
  }

  @Override
  public Kind getKind() {
    return IAccessPath.Kind.LOCAL;
  }

  /**
   * A root alone is a path of length 1.
   */
  @Override
  public int length() {
    return 1;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + valueNumber;
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    LocalAP other = (LocalAP) obj;
    if (valueNumber != other.valueNumber)
      return false;
    return true;
  }

  @Override
  public String toString() {
    return "v" + valueNumber;
  }
}

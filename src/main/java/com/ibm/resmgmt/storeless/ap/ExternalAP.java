/*
 * Wraps another access path to mark it as external, with mkExtern and unExtern in AccessPath as
 * the way in and out. Its length is the wrapped path's length plus one, and equality and hash code
 * depend only on the wrapped path, so wrapping the same path twice gives equal values. strip hands
 * back the wrapped path unchanged.
 */
package com.ibm.resmgmt.storeless.ap;

public class ExternalAP implements IAccessPath {
  
  private final IAccessPath boxedap;

  @Override
  public Kind getKind() {
    return IAccessPath.Kind.EXTERN;
  }

  @Override
  public int length() {
    return boxedap.length() + 1;
  }
  
  private ExternalAP(IAccessPath ap) {
    boxedap = ap;
  }
  
  public static ExternalAP create(IAccessPath ap) {
    return new ExternalAP(ap);
  }
  
  public IAccessPath strip() {
    return boxedap;
  }

  @Override
  public String toString() {
    return new StringBuilder("ext(")
        .append(boxedap)
        .append(")")
        .toString();
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((boxedap == null) ? 0 : boxedap.hashCode());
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
    ExternalAP other = (ExternalAP) obj;
    if (boxedap == null) {
      if (other.boxedap != null)
        return false;
    } else if (!boxedap.equals(other.boxedap))
      return false;
    return true;
  }
  
  
}

package com.ibm.resmgmt.storeless.ap;

import java.util.List;

/**
 * An access path made of a root followed by path elements, e.g. v3.f.g. The element list may be
 * empty; such a path is still not equal to its bare root.
 */
public class ListAP implements IAccessPath {

  private final IAPRoot root;
  private final List<IPathElement> path;

  public static ListAP createListAP(IAPRoot root, List<IPathElement> path) {
    return new ListAP(root, path);
  }

  private ListAP(IAPRoot root, List<IPathElement> path) {
    this.root = root;
    this.path = path;
  }

  public IAPRoot getRoot() {
    return root;
  }

  public List<IPathElement> getPath() {
    return path;
  }

  @Override
  public Kind getKind() {
    return IAccessPath.Kind.LIST;
  }

  /**
   * The root's length plus one for each element.
   */
  @Override
  public int length() {
    return root.length() + path.size();
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((path == null) ? 0 : path.hashCode());
    result = prime * result + ((root == null) ? 0 : root.hashCode());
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
    ListAP other = (ListAP) obj;
    if (path == null) {
      if (other.path != null)
        return false;
    } else if (!path.equals(other.path))
      return false;
    if (root == null) {
      if (other.root != null)
        return false;
    } else if (!root.equals(other.root))
      return false;
    return true;
  }

  @Override
  public String toString() {
    StringBuilder b = new StringBuilder().append(root);
    for (IPathElement e : path) {
      b.append(".").append(e);
    }
    return b.toString();
  }
}

/*
 * Builds, classifies and takes apart access paths made of a root (a local value number or a static
 * field) followed by a list of path elements, with an extern wrapper as a fourth kind. Almost
 * every method switches on getKind() and casts to the matching class, and a list path is checked
 * by recursing into its root. Paths are built through append, which flattens a list prefix so its
 * elements sit straight after the root. Prefix logic builds on this: getPrefixes shortens a path
 * by chopLastField, and tail uses hasPrefix and suffix to return what follows a prefix.
 */
package com.ibm.resmgmt.storeless.ap;

import com.ibm.wala.classLoader.IField;
import com.ibm.wala.util.collections.HashSetFactory;
import com.ibm.wala.util.collections.Pair;
import com.ibm.wala.util.debug.Assertions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class AccessPath {

  public static LocalAP localAP(int vn) {
    return LocalAP.createLocalAP(vn);
  }

  public static LocalAP returnValue() {
    // A local whose value number is StaticFieldAP.RETURN_VALUE_NUMBER (-1) stands for the method's
    // return value, so isRootedAtReturnValue checks for this same number.
    return LocalAP.createLocalAP(StaticFieldAP.RETURN_VALUE_NUMBER);
  }

  public static StaticFieldAP staticFieldAP(IField f) {
    return StaticFieldAP.createStaticFieldAP(f);
  }
  
  /**
   * True for a bare local or a list path whose immediate root is a LocalAP; static-field roots and
   * extern paths give false.
   */
  public static boolean isRootedAtLocal(IAccessPath ap) {
    switch (ap.getKind()) {
      case LOCAL:
        return true;
      case LIST:
        {
          ListAP l = (ListAP) ap;
          return l.getRoot() instanceof LocalAP;
        }
      case STATIC_FIELD:
        return false;
      case EXTERN:
        return false;
    }
    Assertions.UNREACHABLE();
    return false;
  }

  public static LocalAP getLocalRoot(IAccessPath ap) {
    // Precondition: ap must be a local or a list rooted at a local, otherwise the cast below fails
    // or UNREACHABLE is hit.
    assert isRootedAtLocal(ap);
    switch (ap.getKind()) {
      case LOCAL:
        return (LocalAP) ap;
      case LIST:
        {
          ListAP l = (ListAP) ap;
          return (LocalAP) l.getRoot();
        }
    }
    Assertions.UNREACHABLE();
    return null;
  }
  
  public static boolean isRootedAtReturnValue(IAccessPath ap) {
    return isRootedAtLocal(StaticFieldAP.RETURN_VALUE_NUMBER, ap);
  }
  
  /**
   * Compares value numbers, so a list is accepted only when its root local has number vn; for
   * example x7.f.g matches vn 7 but not vn 8.
   */
  public static boolean isRootedAtLocal(int vn, IAccessPath ap) {
    switch (ap.getKind()) {
      case LOCAL:
        {
          LocalAP local = (LocalAP) ap;
          if (local.getValueNumber() == vn) {
            return true;
          } else {
            return false;
          }
        }
      case LIST:
        {
          ListAP l = (ListAP) ap;
          return isRootedAtLocal(vn, l.getRoot());
        }
      case STATIC_FIELD:
        return false;
      case EXTERN:
        return false;
    }
    Assertions.UNREACHABLE();
    return false;
  }

  public static boolean isRootedAtStaticField(IAccessPath ap) {
    switch (ap.getKind()) {
      case LOCAL:
        return false;
      case LIST:
        {
          ListAP l = (ListAP) ap;
          return isRootedAtStaticField(l.getRoot());
        }
      case STATIC_FIELD:
        return true;
      case EXTERN:
        return false;
    }
    Assertions.UNREACHABLE();
    return false;
  }
  
  public static boolean isRootedAtStaticField(IField field, IAccessPath ap) {
    switch (ap.getKind()) {
      case LOCAL:
        return false;
      case LIST:
        {
          ListAP l = (ListAP) ap;
          return isRootedAtStaticField(field, l.getRoot());
        }
      case STATIC_FIELD:
        {
          StaticFieldAP s = (StaticFieldAP) ap;
          return s.getField().equals(field);
        }
      case EXTERN:
        return false;
    }
    Assertions.UNREACHABLE();
    return false;
  }

  /**
   * Only the EXTERN kind gives true; an extern is not looked through, so the rooted-at checks
   * above also give false for it.
   */
  public static boolean isExtern(IAccessPath apx) {
    switch (apx.getKind()) {
      case LOCAL: 
        return false;
      case LIST:
        return false;
      case STATIC_FIELD:
        return false;
      case EXTERN:
        return true;
    }
    Assertions.UNREACHABLE();
    return false;
  }
  
  public static IAccessPath mkExtern(IAccessPath ap) {
    return ExternalAP.create(ap);
  }

  /**
   * Precondition: apx must be an ExternalAP (isExtern true), or the cast throws.
   */
  public static IAccessPath unExtern(IAccessPath apx) {
    ExternalAP e = (ExternalAP) apx;
    return e.strip();
  }

  public static IAccessPath arrayAccess(int arrayValueNumber) {
    return AccessPath.append(AccessPath.localAP(arrayValueNumber), Collections.singletonList(ArrayContents.singleton()));
  }

  public static IAccessPath fieldAccess(int refValueNumber, IField field) {
    return AccessPath.append(AccessPath.localAP(refValueNumber), Collections.singletonList(FieldPathElement.createFieldPathElement(field)));
  }

  /**
   * An empty path returns prefix itself, so no list path with an empty path is made here.
   */
  public static IAccessPath append(IAccessPath prefix, List<IPathElement> path) {
    if (path.isEmpty()) {
      return prefix;
    }
    switch (prefix.getKind()) {
      case LOCAL:
      case STATIC_FIELD:
        // A bare root becomes its own list root; the cast needs the prefix to be an IAPRoot.
        return ListAP.createListAP((IAPRoot) prefix, path);
      case LIST:
        {
          ListAP ap = (ListAP) prefix;
          // TODO : If performance is an issue, consider a lazy access path datastructure
          List<IPathElement> list = new ArrayList<IPathElement>(7);
          list.addAll(ap.getPath());
          list.addAll(path);
          // Re-appends to the root so list paths never nest: append(x.f, [g]) builds [f, g] and
          // then calls append(x, [f, g]), giving one list x.f.g.
          return append(ap.getRoot(), list);
        }
      case EXTERN:
        {
          // Appending to an extern path is not supported and ends in UNREACHABLE.
          Assertions.UNREACHABLE();
          return null;
        }
    }
    Assertions.UNREACHABLE();
    return null;
  }

  /**
   * Returns null for an empty path; otherwise the pair holds a new list over the same root with
   * all but the last element, plus that last element, e.g. x.f.g gives (x.f, g) and x.f gives (x
   * with an empty path, f).
   */
  public static Pair<IAccessPath,IPathElement> chopLastField(ListAP ap) {
    IAPRoot root = ap.getRoot();
    List<IPathElement> path = ap.getPath();
    if (path.size() == 0) {
      return null;
    }
    List<IPathElement> newpath = new ArrayList<>();
    for (int i=0; i<path.size()-1; i++) {
      newpath.add(i,path.get(i));
    }
    assert newpath.size() == path.size()-1;
    return Pair.make(ListAP.createListAP(root,newpath),path.get(path.size()-1));
  }

  /**
   * Collects ap and, for a list, each shorter list obtained by chopping one element at a time,
   * recursing until the path is empty; x.f.g yields x.f.g, x.f and the empty-path list over x.
   */
  public static Set<IAccessPath> getPrefixes(IAccessPath ap) {
    Set<IAccessPath> result = HashSetFactory.make(7);
    result.add(ap);
    switch (ap.getKind()) {
      case LOCAL:
        return result;
      case LIST:
        {
          ListAP lap = (ListAP) ap;
          List<IPathElement> path = lap.getPath();
          if (path.isEmpty()) {
            return result;
          }
          IAccessPath newlap = chopLastField(lap).fst;
          result.addAll(getPrefixes(newlap));
          return result;
        }
      case STATIC_FIELD:
        return result;
      case EXTERN: 
        return result;
    }
    Assertions.UNREACHABLE();
    return result;
  }

  public static boolean hasPrefix(IAccessPath ap, IAccessPath prefix) {
    switch (prefix.getKind()) {
      // A local prefix matches any path rooted at that value number, however long.
      case LOCAL:
        {
          LocalAP lap = (LocalAP) prefix;
          return isRootedAtLocal(lap.getValueNumber(), ap);
        }
      case LIST: 
        {
          ListAP list = (ListAP) prefix;
          // A list prefix needs ap to be a list with an equal root and at least as many elements;
          // each prefix element is asked whether it matches the element at the same position, so
          // x.f is a prefix of x.f.g but not of x.g or x.
          if (ap instanceof ListAP) {
            ListAP lap = (ListAP) ap;
            if (lap.getRoot().equals(list.getRoot())) {
              Iterator<IPathElement> prefixIt = list.getPath().iterator();
              Iterator<IPathElement> aIt = lap.getPath().iterator();
              while (prefixIt.hasNext()) {
                if (! aIt.hasNext()) {
                  return false;
                }
                IPathElement nextPE = prefixIt.next();
                if (! nextPE.matches(aIt.next())) {
                  return false;
                }
              }
              return true;
            } else {
              return false;
            }
          } else {
            return false;
          }
        }
      case STATIC_FIELD:
        {
          StaticFieldAP sap = (StaticFieldAP) prefix;
          return isRootedAtStaticField(sap.getField(),ap);
        }
      // An extern prefix never matches anything.
      case EXTERN:
        {
          return false;
        }
    }
    Assertions.UNREACHABLE();
    return false;
  }

  /**
   * Only a list has elements after its root; every other kind gives an empty list.
   */
  public static List<IPathElement> suffix(IAccessPath ap) {
    switch (ap.getKind()) {
      case LOCAL:
        return Collections.emptyList();
      case LIST:
        {
          ListAP list = (ListAP) ap;
          return list.getPath();
        }
      case STATIC_FIELD:
        return Collections.emptyList();
      case EXTERN:
        return Collections.emptyList();
    }
    Assertions.UNREACHABLE();
    return null;
  }
  
  /**
   * Returns null when prefix is not a prefix of ap; otherwise the elements of ap past the prefix's
   * own elements, e.g. ap x.f.g with prefix x.f gives [g] and with prefix x gives [f, g], as a
   * subList view of ap's path list.
   */
  public static List<IPathElement> tail(IAccessPath ap, IAccessPath prefix) {
    if (hasPrefix(ap, prefix)) {
      List<IPathElement> suffixOfAp = suffix(ap);
      List<IPathElement> suffixOfPrefix = suffix(prefix);
      int fromIndex = suffixOfPrefix.size();
      int toIndex = suffixOfAp.size();
      return suffixOfAp.subList(fromIndex, toIndex);
    } else {
      return null;
    }
  }
  
  /**
   * Only list paths can repeat; x.f.g.f gives true because f occurs twice.
   */
  public static boolean hasRepeatedFields(IAccessPath ap) {
    switch (ap.getKind()) { 
      case LOCAL :
        return false;
      case LIST: 
        {
          ListAP list = (ListAP) ap;
          return hasRepeatedElements(list.getPath());
        }
      case STATIC_FIELD:
        return false;
      case EXTERN: 
        return false;
    }
    Assertions.UNREACHABLE();
    return false;
  }
  
  /**
   * Compares every pair of positions with equals (not matches), so the cost grows with the square
   * of the path length.
   */
  private static boolean hasRepeatedElements(List<IPathElement> path) {
    int len = path.size();
    for (int i=0; i<len; i++) {
      for (int j=i+1; j<len; j++) {
        if (path.get(i).equals(path.get(j))) {
          return true;
        }
      }
    }
    return false;
  }
}

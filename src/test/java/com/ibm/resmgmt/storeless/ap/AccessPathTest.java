/*
 * Checks how AccessPath builds and inspects paths over the sample Holder's fields in and next. It
 * covers append, chopping the last field, prefixes and tails, roots, repeated fields, extern
 * wrapping, and the length cap that AbstractFlow applies. v1 is the local root used throughout.
 */
package com.ibm.resmgmt.storeless.ap;

import static com.ibm.resmgmt.storeless.Fixture.sample;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.resmgmt.storeless.AbstractFlow;
import com.ibm.wala.classLoader.IField;
import com.ibm.wala.core.util.strings.Atom;
import com.ibm.wala.util.collections.Pair;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class AccessPathTest {
  private static final IField inField = sample("Holder").getField(Atom.findOrCreateUnicodeAtom("in"));
  private static final IField nextField = sample("Holder").getField(Atom.findOrCreateUnicodeAtom("next"));
  private static final IPathElement in = FieldPathElement.createFieldPathElement(inField);
  private static final IPathElement next = FieldPathElement.createFieldPathElement(nextField);
  private static final LocalAP v1 = AccessPath.localAP(1);

  /**
   * Appends the elements in order, so path(v1, next, in) stands for v1.next.in.
   */
  private static IAccessPath path(IAPRoot root, IPathElement... elements) {
    return AccessPath.append(root, List.of(elements));
  }

  @Test
  void appendFlattensListsOverTheSameRoot() {
    // Appending to a ListAP extends its list rather than nesting one path in another: v1.next plus
    // in gives one ListAP on v1 with [next, in].
    assertEquals(ListAP.createListAP(v1, List.of(next, in)), AccessPath.append(path(v1, next), List.of(in)));
    // Appending nothing to a bare root returns the root itself, yet a ListAP with an empty list is
    // a different path, because ListAP equality also checks the class.
    assertEquals(v1, AccessPath.append(v1, List.of()));
    assertNotEquals(v1, ListAP.createListAP(v1, List.of()));
    assertEquals(AccessPath.fieldAccess(1, inField), path(v1, in));
  }

  @Test
  void chopLastFieldAndPrefixesEndInTheEmptyPathList() {
    ListAP empty = ListAP.createListAP(v1, List.of());
    // Chopping v1.next.in gives v1.next and in, chopping v1.next gives the empty list over v1, and
    // the empty list itself gives null.
    assertEquals(Pair.make(path(v1, next), in), AccessPath.chopLastField((ListAP) path(v1, next, in)));
    assertEquals(Pair.make(empty, next), AccessPath.chopLastField((ListAP) path(v1, next)));
    assertNull(AccessPath.chopLastField(empty));
    // The prefixes of v1.next.in are itself, v1.next and the empty-list path, not the bare root; a
    // bare root's only prefix is itself.
    assertEquals(Set.of(path(v1, next, in), path(v1, next), empty), AccessPath.getPrefixes(path(v1, next, in)));
    assertEquals(Set.of(v1), AccessPath.getPrefixes(v1));
  }

  @Test
  void hasPrefixAndTailFollowRootsAndElementsInOrder() {
    IAccessPath ap = path(v1, next, in);
    assertTrue(AccessPath.hasPrefix(ap, v1));
    assertTrue(AccessPath.hasPrefix(ap, path(v1, next)));
    assertTrue(AccessPath.hasPrefix(ap, ap));
    // Prefixes must match elements in order: v1.in is not a prefix of v1.next.in, and neither is a
    // longer path, another root or an extern wrap of the same root.
    assertFalse(AccessPath.hasPrefix(ap, path(v1, in)));
    assertFalse(AccessPath.hasPrefix(path(v1, next), ap));
    assertFalse(AccessPath.hasPrefix(ap, AccessPath.localAP(2)));
    assertFalse(AccessPath.hasPrefix(ap, AccessPath.mkExtern(v1)));
    assertTrue(AccessPath.hasPrefix(path(AccessPath.staticFieldAP(inField), next), AccessPath.staticFieldAP(inField)));
    // An array access path is a prefix of itself but not of a field path on the same local.
    assertTrue(AccessPath.hasPrefix(AccessPath.arrayAccess(1), AccessPath.arrayAccess(1)));
    assertFalse(AccessPath.hasPrefix(path(v1, in), AccessPath.arrayAccess(1)));

    assertEquals(List.of(in), AccessPath.tail(ap, path(v1, next)));
    assertEquals(List.of(next, in), AccessPath.tail(ap, v1));
    // tail returns the elements left after the prefix, or null when the second path is not a
    // prefix of the first.
    assertNull(AccessPath.tail(ap, path(v1, in)));
  }

  @Test
  void rootsRepeatsExternsAndLengthCaps() {
    assertTrue(AccessPath.isRootedAtReturnValue(path(AccessPath.returnValue(), in)));
    assertFalse(AccessPath.isRootedAtReturnValue(path(v1, in)));
    assertEquals(v1, AccessPath.getLocalRoot(path(v1, in)));
    assertTrue(AccessPath.isRootedAtStaticField(path(AccessPath.staticFieldAP(nextField), in)));
    assertFalse(AccessPath.isRootedAtLocal(AccessPath.staticFieldAP(nextField)));

    // next occurs twice in v1.next.in.next, so that path has repeated fields.
    assertTrue(AccessPath.hasRepeatedFields(path(v1, next, in, next)));
    assertFalse(AccessPath.hasRepeatedFields(path(v1, next, in)));

    IAccessPath ext = AccessPath.mkExtern(path(v1, in));
    assertTrue(AccessPath.isExtern(ext));
    assertEquals(path(v1, in), AccessPath.unExtern(ext));
    // mkExtern gives equal values for equal paths, and an extern path does not count as rooted at
    // a local.
    assertEquals(AccessPath.mkExtern(path(v1, in)), ext);
    assertFalse(AccessPath.isRootedAtLocal(ext));

    // By ListAP.length, v1.next.in is 3 long and passes while v1.next.next.in, 4 long, is over the
    // limit; wrapped as extern, the 3-long path is over while the 2-long v1.in is not.
    assertFalse(AbstractFlow.overLimit(path(v1, next, in)));
    assertTrue(AbstractFlow.overLimit(path(v1, next, next, in)));
    assertTrue(AbstractFlow.overLimit(AccessPath.mkExtern(path(v1, next, in))));
    assertFalse(AbstractFlow.overLimit(AccessPath.mkExtern(path(v1, in))));
  }
}

/*
 * Checks LocalAlias.getAliases and mayAlias within the one method samples.Holder.alias. The test
 * names that method's values from its SSA IR and compares the access path sets it expects to get
 * back.
 */
package com.ibm.resmgmt.storeless.alias;

import static com.ibm.resmgmt.storeless.Fixture.cha;
import static com.ibm.resmgmt.storeless.Fixture.method;
import static com.ibm.resmgmt.storeless.Fixture.sample;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.resmgmt.storeless.ap.AccessPath;
import com.ibm.resmgmt.storeless.ap.FieldPathElement;
import com.ibm.resmgmt.storeless.ap.IAccessPath;
import com.ibm.resmgmt.storeless.ap.IPathElement;
import com.ibm.wala.classLoader.IField;
import com.ibm.wala.ipa.callgraph.AnalysisCacheImpl;
import com.ibm.wala.ipa.callgraph.impl.Everywhere;
import com.ibm.wala.ssa.DefUse;
import com.ibm.wala.ssa.IR;
import com.ibm.wala.ssa.SSAArrayLoadInstruction;
import com.ibm.wala.ssa.SSAGetInstruction;
import com.ibm.wala.ssa.SSAInstruction;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class LocalAliasTest {

  @Test
  void findsAliasesThroughFieldLoadsStoresAndArrayLoads() {
    // static void alias(Holder h, FileInputStream s, FileInputStream[] arr) { h.in = s; t = h.next.in; u = arr[0]; }
    IR ir = new AnalysisCacheImpl().getIR(method(sample("Holder"), "alias(Lsamples/Holder;Ljava/io/FileInputStream;[Ljava/io/FileInputStream;)V"),
        Everywhere.EVERYWHERE);
    DefUse du = new DefUse(ir);
    IField in = cha.resolveField(findGet(ir, "in").getDeclaredField());
    IField next = cha.resolveField(findGet(ir, "next").getDeclaredField());
    // alias is static, so its three parameters take value numbers 1 to 3 with no receiver; t is
    // taken from the load of in, and u from the array load.
    int h = 1, s = 2, arr = 3, t = findGet(ir, "in").getDef(), u = 0;
    // The last array load in the IR defines u; the stated body has one.
    for (SSAInstruction i : ir.getInstructions()) {
      if (i instanceof SSAArrayLoadInstruction) {
        u = i.getDef();
      }
    }
    IAccessPath hNextIn = AccessPath.append(AccessPath.localAP(h), List.<IPathElement>of(
        FieldPathElement.createFieldPathElement(next), FieldPathElement.createFieldPathElement(in)));

    // The store h.in = s gives s exactly one alias, h.in.
    assertEquals(Set.of(AccessPath.fieldAccess(h, in)), LocalAlias.getAliases(AccessPath.localAP(s), ir, du));
    // t, loaded from h.next.in, is aliased both by the field access on the value the load reads
    // and by the full path h.next.in.
    assertEquals(Set.of(AccessPath.fieldAccess(findGet(ir, "in").getRef(), in), hNextIn),
        LocalAlias.getAliases(AccessPath.localAP(t), ir, du));
    // A path rooted at a static field gets no aliases here.
    assertEquals(Set.of(), LocalAlias.getAliases(AccessPath.staticFieldAP(in), ir, du));

    assertTrue(LocalAlias.mayAlias(AccessPath.localAP(t), hNextIn, ir, du));
    assertTrue(LocalAlias.mayAlias(AccessPath.localAP(s), AccessPath.fieldAccess(h, in), ir, du));
    assertTrue(LocalAlias.mayAlias(AccessPath.localAP(u), AccessPath.arrayAccess(arr), ir, du));
    // s and t are not aliases, because t is reached through h.next and nothing links that to s.
    assertFalse(LocalAlias.mayAlias(AccessPath.localAP(s), AccessPath.localAP(t), ir, du));
    // An array element does not alias a field of the array, since ArrayContents matches only array
    // contents.
    assertFalse(LocalAlias.mayAlias(AccessPath.localAP(u), AccessPath.fieldAccess(arr, in), ir, du));
  }

  private static SSAGetInstruction findGet(IR ir, String field) {
    for (SSAInstruction i : ir.getInstructions()) {
      if (i instanceof SSAGetInstruction && ((SSAGetInstruction) i).getDeclaredField().getName().toString().equals(field)) {
        return (SSAGetInstruction) i;
      }
    }
    // Returns null when no get of that field exists.
    return null;
  }
}

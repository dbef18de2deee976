/*
 * Builds the IFDS flow function for one intraprocedural edge between exploded basic blocks,
 * mapping one tracked-call-site fact (a set of must access paths) to the facts that hold at the
 * destination. createNormalFlow returns the identity function when the source has no instruction
 * and the destination has no phis. Otherwise getTargets looks up the fact for the domain index,
 * dispatches on the source instruction through Visitor, runs each resulting fact through phiOut
 * for the destination's phis, and passes the union to limit. Visitor rewrites access paths: field
 * and static reads and writes transfer or kill paths, allocations kill paths rooted at the new
 * value, and comparisons against null drop facts on the edge where the value is null.
 */
package com.ibm.resmgmt.storeless;

import com.ibm.resmgmt.storeless.alias.LocalAlias;
import com.ibm.resmgmt.storeless.ap.AccessPath;
import com.ibm.resmgmt.storeless.ap.FieldPathElement;
import com.ibm.resmgmt.storeless.ap.IAccessPath;
import com.ibm.resmgmt.storeless.ap.IPathElement;
import com.ibm.resmgmt.storeless.ap.ListAP;
import com.ibm.resmgmt.storeless.ap.LocalAP;
import com.ibm.resmgmt.storeless.ap.StaticFieldAP;
import com.ibm.resmgmt.storeless.result.Results;
import com.ibm.resmgmt.storeless.tracked.ITrackedCallSite;
import com.ibm.resmgmt.storeless.tracked.TrackedCallSite;
import com.ibm.wala.cfg.Util;
import com.ibm.wala.classLoader.IField;
import com.ibm.wala.dataflow.IFDS.ICFGSupergraph;
import com.ibm.wala.dataflow.IFDS.IUnaryFlowFunction;
import com.ibm.wala.dataflow.IFDS.IdentityFlowFunction;
import com.ibm.wala.ipa.cfg.BasicBlockInContext;
import com.ibm.wala.shrike.shrikeBT.IConditionalBranchInstruction;
import com.ibm.wala.ssa.SSAArrayLengthInstruction;
import com.ibm.wala.ssa.SSAArrayLoadInstruction;
import com.ibm.wala.ssa.SSAArrayStoreInstruction;
import com.ibm.wala.ssa.SSABinaryOpInstruction;
import com.ibm.wala.ssa.SSACheckCastInstruction;
import com.ibm.wala.ssa.SSAComparisonInstruction;
import com.ibm.wala.ssa.SSAConditionalBranchInstruction;
import com.ibm.wala.ssa.SSAConversionInstruction;
import com.ibm.wala.ssa.SSAGetCaughtExceptionInstruction;
import com.ibm.wala.ssa.SSAGetInstruction;
import com.ibm.wala.ssa.SSAGotoInstruction;
import com.ibm.wala.ssa.SSAInstanceofInstruction;
import com.ibm.wala.ssa.SSAInstruction;
import com.ibm.wala.ssa.SSAInvokeInstruction;
import com.ibm.wala.ssa.SSALoadMetadataInstruction;
import com.ibm.wala.ssa.SSAMonitorInstruction;
import com.ibm.wala.ssa.SSANewInstruction;
import com.ibm.wala.ssa.SSAPhiInstruction;
import com.ibm.wala.ssa.SSAPiInstruction;
import com.ibm.wala.ssa.SSAPutInstruction;
import com.ibm.wala.ssa.SSAReturnInstruction;
import com.ibm.wala.ssa.SSASwitchInstruction;
import com.ibm.wala.ssa.SSAThrowInstruction;
import com.ibm.wala.ssa.SSAUnaryOpInstruction;
import com.ibm.wala.ssa.analysis.IExplodedBasicBlock;
import com.ibm.wala.types.ClassLoaderReference;
import com.ibm.wala.types.TypeReference;
import com.ibm.wala.util.collections.HashSetFactory;
import com.ibm.wala.util.debug.Assertions;
import com.ibm.wala.util.intset.SparseIntSet;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Normal flow function for the IFDS problem.
 */
public class NormalFlow extends AbstractFlow implements IUnaryFlowFunction {
  public static IUnaryFlowFunction createNormalFlow(AccessPathMustSetDomain d,
      ICFGSupergraph s,
      BasicBlockInContext<IExplodedBasicBlock> src,
      BasicBlockInContext<IExplodedBasicBlock> dest,
      Results results)
  {
    // An exit block's outgoing edges are not normal flow, so this throws instead of building a
    // function.
    if (src.isExitBlock()) {
      throw new IllegalArgumentException(
          "Illegal to have normal flow from an exit block " + src + " " + dest);
    }

    // With no instruction at the source and no phis at the destination, nothing can rewrite an
    // access path, so the shared identity function replaces a per-edge object.
    if (isIdentityFlow(src, dest)) {
      return IdentityFlowFunction.identity();
    } else {
      return new NormalFlow(d, s, src, dest, results);
    }
  }

  private static boolean isIdentityFlow(
      BasicBlockInContext<IExplodedBasicBlock> src,
      BasicBlockInContext<IExplodedBasicBlock> dest)
  {
    // In an exploded block a null instruction means the block carries no instruction of its own.
    final SSAInstruction srcInstruction = src.getDelegate().getInstruction();
    if (srcInstruction == null &&
        !dest.getDelegate().iteratePhis().hasNext()) {
      return true;
    }
    return false;
  }

  private NormalFlow(AccessPathMustSetDomain d, ICFGSupergraph s,
      BasicBlockInContext<IExplodedBasicBlock> src,
      BasicBlockInContext<IExplodedBasicBlock> dest,
      Results results)
  {
    super(d, s, src, dest, results);
  }

  /**
   * For a throw, the decision goes to ignoreEdgeFromThrower with the classes looked up from the
   * declared exception types; any other instruction goes to ignoreEdgeFromNonThrower.
   */
  private boolean ignoreEdge() {
    BasicBlockInContext<IExplodedBasicBlock> src = getSrc();
    if (src.getDelegate().getInstruction() instanceof SSAThrowInstruction) {
      SSAThrowInstruction thrower = (SSAThrowInstruction) src.getDelegate().getInstruction();
      Iterator<TypeReference> thrown = thrower.getExceptionTypes().iterator();
      return ignoreEdgeFromThrower(src, lookupClasses(thrown));
    } else {
      return ignoreEdgeFromNonThrower(src);
    }
  }

  /**
   * The order is fixed: first the instruction is visited, and then the destination's phis are
   * applied to every fact the visit produced, so an assignment and a phi on the same edge both
   * take effect.
   */
  public SparseIntSet getTargets(int d1) {
    if (ignoreEdge()) {
      debugIgnore(getSrc(), getDest());
      return empty();
    }
    debugProcess(getSrc(), getDest());

    // This branch only logs the method signature for code outside the application loader; the
    // returned targets don't depend on it.
    if (!getSrc().getMethod().getDeclaringClass().getClassLoader()
        .getReference().equals(ClassLoaderReference.Application)) {
      debugf(getSrc().getMethod().getSignature());
    }

    final Set<ITrackedCallSite> result;
    Set<ITrackedCallSite> out;
    ITrackedCallSite tcs = getDomain().getMappedObject(d1);
    SSAInstruction instruction = getSrc().getDelegate().getInstruction();
    // Without an instruction only the destination's phis can change paths, so phiOut is applied
    // straight to the incoming fact.
    if (instruction == null) {
      result = phiOut(tcs, getSrc(), getDest());
      debugf("Null Instruction at BB" + getSrc(),
          "<s==null> result (size=" + result.size() + "): " + result);
      return limit(result);
    } else {
      Visitor visitor = new Visitor(tcs);
      instruction.visit(visitor);
      out = visitor.out;
      if (out != null) {
        // Each visitor output is passed through phiOut separately and the results are unioned; for
        // example, two outputs that each yield one distinct fact give a target set of two.
        result = HashSetFactory.make(7);
        for (ITrackedCallSite outTcs : out) {
          result.addAll(phiOut(outTcs, getSrc(), getDest()));
        }
        debugf(
            "Non-null Instruction at BB" + getSrc(),
            "visiting instruction: " + instruction, "in: " + tcs,
            "out (size=" + out.size() + "): " + out,
            "result (size=" + result.size() + "): " + result);
        return limit(result);
      } else {
        // Here null is returned as the target set, not an empty set.
        debugf("Non-null Instruction at BB" + getSrc(),
            "visiting instruction: " + instruction, "in: " + tcs, "out: null");
        // TODO assert the instruction is not a use for the access paths?
        return null;
      }
    }
  }

  /**
   * Holds the incoming fact in; each visit method sets out to the facts that hold after the
   * instruction. Instructions that move no reference between locals, fields or statics pass in
   * through unchanged.
   */
  private class Visitor implements SSAInstruction.IVisitor {
    private final ITrackedCallSite in;

    Set<ITrackedCallSite> out;

    public Visitor(ITrackedCallSite in) {
      this.in = in;
    }

    @Override
    public void visitGoto(SSAGotoInstruction instruction) {
      out = Collections.singleton(in);
    }

    @Override
    public void visitArrayLoad(SSAArrayLoadInstruction instruction) {
      out = Collections.singleton(in);
    }

    @Override
    public void visitArrayStore(SSAArrayStoreInstruction instruction) {
      out = Collections.singleton(in);
    }

    @Override
    public void visitBinaryOp(SSABinaryOpInstruction instruction) {
      out = Collections.singleton(in);
    }

    @Override
    public void visitUnaryOp(SSAUnaryOpInstruction instruction) {
      out = Collections.singleton(in);
    }

    @Override
    public void visitConversion(SSAConversionInstruction instruction) {
      out = Collections.singleton(in);
    }

    @Override
    public void visitComparison(SSAComparisonInstruction instruction) {
      out = Collections.singleton(in);
    }

    @Override
    public void visitConditionalBranch(SSAConditionalBranchInstruction instruction)
    {
      final int v1 = instruction.getUse(0), v2 = instruction.getUse(1);
      final BasicBlockInContext<IExplodedBasicBlock> b1 = getSrc(), b2 = getDest();

      final ICFGSupergraph s = getSupergraph();
      final IExplodedBasicBlock src = b1.getDelegate();
      // Any operator other than EQ, such as LT, is treated like NE by the xor below. On the
      // not-taken edge of an EQ branch, differ = false ^ true = true.
      final boolean isEq = instruction.getOperator() ==
          IConditionalBranchInstruction.Operator.EQ;
      // taken is true on the taken edge. For an EQ branch taken, differ = true ^ true = false
      // (v1 == v2 here). For an NE branch taken, differ = true ^ false = true.
      final boolean taken = b2.getDelegate() == Util.getTakenSuccessor(s.getCFG(b1), src);
      // true when v1 != v2 holds along this edge
      final boolean differ = taken ^ isEq;

      /*
       * Comparison of two values, neither of them the null constant.
       */
      if (!b1.getNode().getIR().getSymbolTable().isNullConstant(v2)) {
          // Check which of v1 and v2 are tracked as local access paths
          boolean v1p = false, v2p = false;
          // Only LOCAL paths count, and the loop stops once both value numbers are found. If v1
          // and v2 are the same value number, both are set.
          for (IAccessPath ap : in.getAPSet()) {
            if (ap.getKind() != IAccessPath.Kind.LOCAL) continue;
            final int vn = ((LocalAP) ap).getValueNumber();
            if (vn == v1) v1p = true;
            if (vn == v2) v2p = true;
            if (v1p && v2p) break;
          }
          // If both operands are must paths to the tracked object they are equal, so an edge on
          // which they differ is infeasible for this fact.
          if (v1p && v2p) {
            // both tracked: drop the fact on the edge where they differ
            if (differ) {
              out = Collections.emptySet();
            } else {
              out = Collections.singleton(in);
            }
          } else if (v1p ^ v2p) { // xor
            // When exactly one side is tracked, the other may still point to the resource (an
            // array element is never tracked, for one), so the fact survives on both edges.
            out = Collections.singleton(in);
          } else { // !v1p && !v2p
            out = Collections.singleton(in);
          }
          return;
      }

      /*
       * Comparison of v1 against null.
       */

      // on the edge where v1 is null: drop the fact if a path is rooted at v1
      if (!differ) {
        // On the edge where v1 is null, a path rooted at v1 cannot reach the tracked object, so
        // the whole fact is dropped; only v2 is checked for being the null constant.
        for (IAccessPath ap : in.getAPSet()) {
          if (AccessPath.isRootedAtLocal(v1, ap)) {
            out = Collections.emptySet();
            return;
          }
        }
        out = Collections.singleton(in);
      } else {
        // On the non-null edge nothing is learned that changes the must paths.
        out = Collections.singleton(in);
      }
    }

    @Override
    public void visitSwitch(SSASwitchInstruction instruction) {
      out = Collections.singleton(in);
    }

    /**
     * A non-void return is handled as an assignment to the pseudo value number
     * RETURN_VALUE_NUMBER, with the returned value passed to genByAssign as the source.
     */
    @Override
    public void visitReturn(SSAReturnInstruction instruction) {
      if (!instruction.returnsVoid()) {
        // TODO have this check use points-to information?
        //   (e.g., a Wrapper class that just holds the resource we're looking for)
        final int lhs = StaticFieldAP.RETURN_VALUE_NUMBER; // stands for the returned value
        ITrackedCallSite gen =
            genByAssign(in, lhs, instruction.getUse(0));
        out = Collections.singleton(gen);
      } else {
        out = Collections.singleton(in);
      }
    }

    @Override
    public void visitGet(SSAGetInstruction instruction) {
      if (instruction.isStatic()) {
        doGetStatic(instruction);
      } else {
        doGetField(instruction);
      }
    }

    /**
     * For v = C.f, paths rooted at the def are dropped and every path that starts with the static
     * field is copied onto the local; for example C.f.g yields v.g while C.f.g is kept. Extern
     * paths are kept as they are, and an unresolved field leaves the fact unchanged.
     */
    private void doGetStatic(SSAGetInstruction get)
    {
      final IField field = getClassHierarchy().resolveField(get.getDeclaredField());
      if (field != null) {
        final LocalAP lhs = AccessPath.localAP(get.getDef());
        final StaticFieldAP rhs = AccessPath.staticFieldAP(field);
        Set<IAccessPath> mustPaths = HashSetFactory.make(7);
        // static field -> local variable
        for (IAccessPath ap : in.getAPSet()) {
          if (AccessPath.isExtern(ap)) {
            mustPaths.add(ap);
            continue;
          }
          if (!AccessPath.hasPrefix(ap, lhs)) {
            mustPaths.add(ap);
          }
          if (AccessPath.hasPrefix(ap, rhs)) {
            List<IPathElement> suffix = AccessPath.suffix(ap);
            mustPaths.add(AccessPath.append(lhs, suffix));
          }
        }
        out = Collections.singleton(TrackedCallSite.make(in, mustPaths));
      } else {
        out = Collections.singleton(in);
      }
    }

    /**
     * For def = ref.f, the path ref.f is built as dot; every path that starts with it is rewritten
     * onto def using the part after dot, so ref.f.g yields def.g. Paths already rooted at def are
     * dropped, and all other paths are kept.
     */
    private void doGetField(SSAGetInstruction instruction)
    {
      // ref.field -> def

      final IField f = getClassHierarchy()
          .resolveField(instruction.getDeclaredField());
      if (f != null) {
        final int ref = instruction.getRef();
        final int def = instruction.getDef();

        // The desired access path to be rewritten.
        final LocalAP lhs = AccessPath.localAP(def);

        final LocalAP local = AccessPath.localAP(ref);
        final List<IPathElement> path = Collections.singletonList(
            FieldPathElement.createFieldPathElement(f));
        final IAccessPath dot = ListAP.createListAP(local, path);
        out = HashSetFactory.make(2);

        Set<IAccessPath> mustPaths = HashSetFactory.make(7);

        for (IAccessPath ap : in.getAPSet()) {
          // TODO more work to do to handle backwards summaries
          if (AccessPath.isExtern(ap)) {
            mustPaths.add(ap);
            continue;
          }
          if (!AccessPath.isRootedAtLocal(def, ap)) {
            mustPaths.add(ap);
          }
          if (AccessPath.hasPrefix(ap, dot)) {
            List<IPathElement> suffix = AccessPath.tail(ap, dot);
            final IAccessPath genPath = AccessPath.append(lhs, suffix);
            mustPaths.add(genPath);
          }
        }

        // TrackedCallSite.make builds a single outgoing fact from in and the rebuilt path set.
        out.add(TrackedCallSite.make(in, mustPaths));
      } else {
        out = Collections.singleton(in);
      }
    }

    @Override
    public void visitPut(SSAPutInstruction instruction) {
      if (instruction.isStatic()) {
        doPutStatic(instruction);
      } else {
        doPutField(instruction);
      }
    }

    /**
     * For C.f = v, paths that start with C.f are killed because the store overwrites the field,
     * and every path rooted at v gets a copy under C.f; for example v.g yields C.f.g. Extern paths
     * survive only when ga.mayEffect returns false for them.
     */
    private void doPutStatic(SSAPutInstruction put)
    {
      // value -> static field
      final IField f = getClassHierarchy()
          .resolveField(put.getDeclaredField());
      if (f != null) {
        final StaticFieldAP ap = AccessPath.staticFieldAP(f);

        final int vn = put.getVal();

        Set<IAccessPath> mustPaths = HashSetFactory.make(7);
        // local variable -> static field
        for (IAccessPath inPath : in.getAPSet()) {
          if (AccessPath.isExtern(inPath)) {
            if (!ga.mayEffect(inPath)) {
              mustPaths.add(inPath);
            }
            continue;
          }
          if (!AccessPath.hasPrefix(inPath, ap)) {
            mustPaths.add(inPath);
          }
          if (AccessPath.isRootedAtLocal(vn, inPath)) {
            List<IPathElement> suffix = AccessPath.suffix(inPath);
            mustPaths.add(AccessPath.append(ap, suffix));
          }
        }
        out = Collections.singleton(TrackedCallSite.make(in, mustPaths));
      } else {
        out = Collections.singleton(in);
      }
    }

    /**
     * Whether some prefix P of "ap" may alias "head" according to the
     * alias oracle and, if "tail" is non-empty, "ap" starts with P
     * followed by "tail".
     */
    private boolean weaklyMatches(
        IAccessPath ap, IAccessPath head, List<IPathElement> tail)
    {
      for (IAccessPath prefix : AccessPath.getPrefixes(ap)) {
        if (!LocalAlias.mayAlias(
            head, prefix, getSrc().getNode().getIR(), getSrc().getNode().getDU()
        )) continue;
        // With an empty tail, a may-alias match on a prefix alone is enough.
        if (!tail.isEmpty()) {
          if (!AccessPath.hasPrefix(ap, AccessPath.append(prefix, tail))) {
            continue;
          }
        }
        return true;
      }
      return false;
    }

    /**
     * For ref.f = val, a path is killed when it starts with ref.f or when, by weaklyMatches, one
     * of its prefixes may alias ref and is followed by f. A write through an alias may overwrite
     * it, and a must set keeps only what surely still holds. Every path rooted at val gets a copy
     * under ref.f, so val.g yields ref.f.g.
     */
    private void doPutField(SSAPutInstruction instruction)
    {
      final IField f = getClassHierarchy()
          .resolveField(instruction.getDeclaredField());
      if (f != null) {
        final int refnum = instruction.getRef();
        final int valnum = instruction.getVal();

        // The designated access path to be written.
        final LocalAP local = AccessPath.localAP(refnum);
        final List<IPathElement> path = Collections.singletonList(
            FieldPathElement.createFieldPathElement(f));
        final IAccessPath dot = ListAP.createListAP(local, path);
        out = HashSetFactory.make(2);

        Set<IAccessPath> mustPaths = HashSetFactory.make(7);

        for (IAccessPath inPath : in.getAPSet()) {
          // As in doPutStatic, extern paths survive only when ga.mayEffect returns false for them.
          if (AccessPath.isExtern(inPath)) {
            if (!ga.mayEffect(inPath)) {
              mustPaths.add(inPath);
            }
            continue;
          }
          if (!(AccessPath.hasPrefix(inPath, dot) || weaklyMatches(inPath, local, path)))
          {
            mustPaths.add(inPath);
          }
          if (AccessPath.isRootedAtLocal(valnum, inPath)) {
            List<IPathElement> suffix = AccessPath.suffix(inPath);
            final IAccessPath genPath = AccessPath.append(dot, suffix);
            mustPaths.add(genPath);
          }
        }

        out.add(TrackedCallSite.make(in, mustPaths));
      } else {
        out = Collections.singleton(in);
      }
    }

    /**
     * An invoke that reaches this visitor hits Assertions.UNREACHABLE, so call instructions must
     * not be given a NormalFlow edge that gets asked for targets.
     */
    @Override
    public void visitInvoke(SSAInvokeInstruction instruction) {
      Assertions.UNREACHABLE();
    }

    /**
     * The def holds a newly allocated object, so no path rooted at it can still lead to the
     * tracked object; only those paths are removed.
     */
    @Override
    public void visitNew(SSANewInstruction instruction) {
      // Eliminate accesses rooted at the new'd value
      final Set<IAccessPath> mustPaths = HashSetFactory.make(7);

      final int defnum = instruction.getDef();

      for (IAccessPath ap : in.getAPSet()) {
        if (!AccessPath.isRootedAtLocal(defnum, ap)) {
          mustPaths.add(ap);
        }
      }

      out = Collections.singleton(TrackedCallSite.make(in, mustPaths));
    }

    @Override
    public void visitArrayLength(SSAArrayLengthInstruction instruction)
    {
      out = Collections.singleton(in);
    }

    /**
     * The fact leaving a throw is replaced by its exceptional form from
     * TrackedCallSite.makeExceptional.
     */
    @Override
    public void visitThrow(SSAThrowInstruction instruction) {
      out = Collections.singleton(TrackedCallSite.makeExceptional(in));
    }

    @Override
    public void visitMonitor(SSAMonitorInstruction instruction) {
      // FIXME Does a defensive copy happen here?
      out = Collections.singleton(in);
    }

    /**
     * A cast yields the same reference, so it is handled as the assignment def := use through
     * genByAssign.
     */
    @Override
    public void visitCheckCast(SSACheckCastInstruction instruction) {
      out = Collections.singleton(
          genByAssign(in, instruction.getDef(), instruction.getUse(0))
      );
    }

    @Override
    public void visitInstanceof(SSAInstanceofInstruction instruction) {
      out = Collections.singleton(in);
    }

    /**
     * Phis are applied through phiOut on the destination block, so visiting one directly hits
     * Assertions.UNREACHABLE, as do pi and caught-exception instructions.
     */
    @Override
    public void visitPhi(SSAPhiInstruction instruction) {
      Assertions.UNREACHABLE();
    }

    @Override
    public void visitPi(SSAPiInstruction instruction) {
      Assertions.UNREACHABLE();
    }

    @Override
    public void visitGetCaughtException(
        SSAGetCaughtExceptionInstruction instruction)
    {
      Assertions.UNREACHABLE();
    }

    @Override
    public void visitLoadMetadata(SSALoadMetadataInstruction instruction)
    {
      out = Collections.singleton(in);
    }
  }

  @Override
  public String toString() {
    return "NormalFlow";
  }
}

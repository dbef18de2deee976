/*
 * Holds one supergraph edge from src to dest, with the numbering domain, the supergraph and the
 * result sink, and supplies the transfer steps that rewrite a tracked call site's set of access
 * paths along that edge. genByAssign, genBySubstitute and phiOut each rewrite one tracked call
 * site, and limit turns a set of tracked call sites into domain indices. Along the way limit drops
 * sets that grew too large, strips dead locals at exit blocks and records finished obligations in
 * results. The exception-edge helpers decide whether an exceptional edge from a block into dest
 * can be skipped, given what the block may throw.
 */
package com.ibm.resmgmt.storeless;

import com.ibm.resmgmt.storeless.alias.GlobalAlias;
import com.ibm.resmgmt.storeless.ap.AccessPath;
import com.ibm.resmgmt.storeless.ap.IAPRoot;
import com.ibm.resmgmt.storeless.ap.IAccessPath;
import com.ibm.resmgmt.storeless.ap.IPathElement;
import com.ibm.resmgmt.storeless.ap.LocalAP;
import com.ibm.resmgmt.storeless.ap.StaticFieldAP;
import com.ibm.resmgmt.storeless.result.Results;
import com.ibm.resmgmt.storeless.spec.IMethodFilter;
import com.ibm.resmgmt.storeless.spec.ITemporalSpecification.Kind;
import com.ibm.resmgmt.storeless.tracked.ITrackedCallSite;
import com.ibm.resmgmt.storeless.tracked.TrackedCallSite;
import com.ibm.wala.cfg.ControlFlowGraph;
import com.ibm.wala.cfg.Util;
import com.ibm.wala.classLoader.IClass;
import com.ibm.wala.classLoader.IMethod;
import com.ibm.wala.dataflow.IFDS.ICFGSupergraph;
import com.ibm.wala.ipa.cfg.BasicBlockInContext;
import com.ibm.wala.ipa.cha.IClassHierarchy;
import com.ibm.wala.shrike.shrikeCT.InvalidClassFileException;
import com.ibm.wala.ssa.SSAAbstractInvokeInstruction;
import com.ibm.wala.ssa.SSAInstruction;
import com.ibm.wala.ssa.SSAPhiInstruction;
import com.ibm.wala.ssa.SymbolTable;
import com.ibm.wala.ssa.analysis.IExplodedBasicBlock;
import com.ibm.wala.types.ClassLoaderReference;
import com.ibm.wala.types.MethodReference;
import com.ibm.wala.types.TypeReference;
import com.ibm.wala.util.collections.ArrayIterator;
import com.ibm.wala.util.collections.HashSetFactory;
import com.ibm.wala.util.intset.MutableSparseIntSet;
import com.ibm.wala.util.intset.SparseIntSet;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public abstract class AbstractFlow {

  /**
   * The two ends of the edge this flow transfers across; facts move from src to dest.
   */
  private final BasicBlockInContext<IExplodedBasicBlock> src;
  private final BasicBlockInContext<IExplodedBasicBlock> dest;

  /**
   * Assigns each tracked call site an integer; limit adds every surviving call site here and
   * returns those integers.
   */
  private final AccessPathMustSetDomain domain;

  private final ICFGSupergraph supergraph;

  /**
   * Receives call sites whose outcome is settled: MUST_ALWAYS_FOLLOW sites that lost all paths (in
   * limit) and MUST_NEVER_FOLLOW sites that reach a sink (in isMatchingSink).
   */
  private final Results results;

  protected final GlobalAlias ga;

  /**
   * DEBUG and VERBOSE gate all output of println; both are false here, so it prints nothing.
   */
  private static final boolean DEBUG = false;
  
  private static final boolean VERBOSE = false;

  protected AbstractFlow(final AccessPathMustSetDomain domain, final ICFGSupergraph supergraph,
      final BasicBlockInContext<IExplodedBasicBlock> src, final BasicBlockInContext<IExplodedBasicBlock> dest,
      final Results results) {
    this.dest = dest;
    this.src = src;
    this.domain = domain;
    this.supergraph = supergraph;
    this.results = results;
    this.ga = new GlobalAlias(src);
  }

  protected SparseIntSet empty() {
    return MutableSparseIntSet.makeEmpty();
  }

  /**
   * Doomed call sites are dropped without a result. A call site whose path set is empty is not
   * returned: it is recorded at src if its spec is MUST_ALWAYS_FOLLOW. Example: at an exit block,
   * {v5.f} with v5 not a parameter becomes empty, so nothing is returned.
   */
  protected SparseIntSet limit(Set<ITrackedCallSite> tcss) {
    assert tcss != null;
    final MutableSparseIntSet result = MutableSparseIntSet.makeEmpty();
    for (ITrackedCallSite tcs : tcss) {      
      assert tcs != null;

      if (isDoomed(tcs)) {
        continue;
      }     
      // Locals of the method are dead past its exit block, so only paths that can still reach the
      // caller survive.
      if (getDest().getDelegate().isExitBlock()) {
        final Set<IAccessPath> kept = dropLocalPaths(tcs.getAPSet());
        tcs = TrackedCallSite.make(tcs, kept);
      }
      if (isDoomed(tcs)) {
        assert false;
        tcs = TrackedCallSite.make(tcs, Collections.<IAccessPath> emptySet());
      }
      int dom = domain.add(tcs);
      if (tcs.getAPSet().isEmpty()) {
        if (tcs.spec().kind() == Kind.MUST_ALWAYS_FOLLOW) {
          results.add(tcs, src);
        }
      }
      else {
        result.add(dom);
      }
    }
    return result;
  }

  /**
   * Checks the set's size against BREADTH_LIMIT before scanning each path for DEPTH_LIMIT or a
   * repeated field, so an oversized set skips the per-path scan.
   */
  private boolean isDoomed(ITrackedCallSite tcs) {
    final Set<IAccessPath> apset = tcs.getAPSet();
    if (apset.size() > Configuration.BREADTH_LIMIT) {
      return true;
    }
    for (IAccessPath ap : apset) {
      if (AbstractFlow.overLimit(ap)) {
        return true;
      }
      else if (AccessPath.hasRepeatedFields(ap)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Keeps paths not rooted at a local, and local-rooted paths whose value number is 1, the return
   * value number or a parameter of dest's method. The symbol table comes from dest's node, the
   * method being exited.
   */
  private Set<IAccessPath> dropLocalPaths(Set<IAccessPath> apset) {
    final Set<IAccessPath> n = HashSetFactory.make(7);
    for (IAccessPath ap : apset) {
      if (AccessPath.isRootedAtLocal(ap)) {
        final int l = AccessPath.getLocalRoot(ap).getValueNumber();
        final SymbolTable st = getDest().getNode().getIR().getSymbolTable();
        if (l == 1 || l == StaticFieldAP.RETURN_VALUE_NUMBER || st.isParameter(l)) {
          n.add(ap);
        }
      }
      else {
        n.add(ap);
      }
    }
    return n;
  }

  /**
   * Keeps at most BREADTH_LIMIT paths within the depth limit; which ones survive depends on the
   * hash set's iteration order.
   */
  private Set<IAccessPath> trim(Set<IAccessPath> apset) {
    final Set<IAccessPath> n = HashSetFactory.make(7);
    for (IAccessPath ap : apset) {
      if (!AbstractFlow.overLimit(ap)) {
        if (n.size() < Configuration.BREADTH_LIMIT) {
          n.add(ap);
        }
      }
    }
    return n;
  }

  /**
   * The test is strictly greater: with a DEPTH_LIMIT of 3, a path of length 3 passes and one of
   * length 4 is over.
   */
  public static boolean overLimit(final IAccessPath ap) {
    if (ap.length() > Configuration.DEPTH_LIMIT) {
      return true;
    }
    return false;
  }

  public IClassHierarchy getClassHierarchy() {
    return getSupergraph().getClassHierarchy();
  }

  public BasicBlockInContext<IExplodedBasicBlock> getSrc() {
    return src;
  }

  public BasicBlockInContext<IExplodedBasicBlock> getDest() {
    return dest;
  }

  public AccessPathMustSetDomain getDomain() {
    return domain;
  }

  public ICFGSupergraph getSupergraph() {
    return supergraph;
  }

  /**
   * Runs every phi of dest in turn, feeding each result into the next phi. If any phi has no
   * operand for this edge, the whole call site is killed and the set is empty.
   */
  protected Set<ITrackedCallSite> phiOut(ITrackedCallSite in,
      BasicBlockInContext<IExplodedBasicBlock> src, BasicBlockInContext<IExplodedBasicBlock> dest) {
    final Iterator<SSAPhiInstruction> phis = dest.getDelegate().iteratePhis();
    while (phis.hasNext()) {
      final SSAPhiInstruction phi = phis.next();
      final ITrackedCallSite gen = phiGen(in, phi, src, dest);
      if (gen == null) {
        return Collections.emptySet();
      }
      else {
        in = gen;
      }
    }
    return Collections.singleton(in);
  }

  protected ITrackedCallSite phiGen(final ITrackedCallSite in, final SSAPhiInstruction phi,
      BasicBlockInContext<IExplodedBasicBlock> src, BasicBlockInContext<IExplodedBasicBlock> dest) {
    // whichPred gives src's position among dest's predecessors, which picks the phi operand for
    // this edge. Example: if src is the second predecessor, k is 1 and getUse(1) is renamed to the
    // phi's def.
    final int k = Util.whichPred(getSupergraph().getCFG(src), src.getDelegate(), dest.getDelegate());
    if (phi.getUse(k) == -1) {
      return null;
    }
    return genBySubstitute(in, AccessPath.localAP(phi.getDef()), phi.getUse(k));
  }

  /**
   * Generate: {kill all access paths with prefix lhs; generate all access paths
   * with a renamed of lhs replacing use.}
   * 
   * @param in
   * @param lhs
   * @param use
   * @return
   */
  ITrackedCallSite genBySubstitute(final ITrackedCallSite in, final IAPRoot lhs, final int use) {
    // Extern paths pass through untouched. A path rooted at use is kept (unless it also starts
    // with lhs) and is copied with lhs as its root. Example: in {v3.f}, lhs v7 and use 3 give
    // {v3.f, v7.f}.
    final Set<IAccessPath> mustPaths = HashSetFactory.make(7);
    for (IAccessPath inPath : in.getAPSet()) {
      if (AccessPath.isExtern(inPath)) {
        mustPaths.add(inPath);
        continue;
      }
      if (!AccessPath.hasPrefix(inPath, lhs)) {
        mustPaths.add(inPath);
      }
      if (AccessPath.isRootedAtLocal(use, inPath)) {
        final List<IPathElement> suffix = AccessPath.suffix(inPath);
        final IAccessPath genPath = AccessPath.append(lhs, suffix);
        mustPaths.add(genPath);
      }
    }
    return TrackedCallSite.make(in, mustPaths);
  }

  private boolean acceptsSome(final IMethodFilter filter, Set<IMethod> methods) {
    for (IMethod m : methods) {
      if (filter.accepts(m)) {
        return true;
      }    
    }
    return false;
  }

  /**
   * Whether the source instruction is a dispatch whose receiver is tracked by tcs
   * and whose possible targets include one accepted by the spec's sink filter.
   * Records a result for must-never-follow specifications.
   * 
   * @param tcs
   * @return
   */
  protected boolean isMatchingSink(ITrackedCallSite tcs) {
    // Precondition: src holds an invoke instruction; any other instruction gives false.
    final SSAInstruction i = getSrc().getDelegate().getInstruction();
    if (i instanceof SSAAbstractInvokeInstruction) {
      final SSAAbstractInvokeInstruction invoke = (SSAAbstractInvokeInstruction) i;
      if (invoke.isDispatch()) {
        final IMethodFilter sinkFilter = tcs.spec().sinkFilter();
        final IClassHierarchy cha = supergraph.getClassHierarchy();        
        final MethodReference declaredTarget = invoke.getDeclaredTarget();
        
        final IMethod targetMethod = cha.resolveMethod(declaredTarget);
        // When the declared target is unresolved or rejected, the tracked object's own class is
        // used instead. That class is the source method's first parameter type if the spec tracks
        // the receiver, else its return type. The sink still matches if any dispatch target of the
        // call on that class passes the filter.
        if (targetMethod == null || !sinkFilter.accepts(targetMethod)) {
          final IClass c;
          if (tcs.spec().useReceiver()) {
            final MethodReference sourceTarget = tcs.callSite().fst.getDeclaredTarget();
            final IMethod source = cha.resolveMethod(sourceTarget);
            final TypeReference parameterType = source.getParameterType(0);
            c = cha.lookupClass(parameterType);
          } else {
            final MethodReference sourceTarget = tcs.callSite().fst.getDeclaredTarget();
            final IMethod source = cha.resolveMethod(sourceTarget);
            final TypeReference returnType = source.getReturnType();            
            c = cha.lookupClass(returnType);
          }

          if (!acceptsSome(sinkFilter, cha.getPossibleTargets(c, declaredTarget))) {
            return false;
          }        
        }

        // Matches only when the call's receiver roots one of the tracked paths. It returns true
        // for both spec kinds, but only MUST_NEVER_FOLLOW records a result.
        final int r = invoke.getReceiver();
        for (IAccessPath inPath : tcs.getAPSet()) {
          if (AccessPath.isRootedAtLocal(r, inPath)) {
            if (tcs.spec().kind() == Kind.MUST_NEVER_FOLLOW) {
              results.add(tcs, src);
            }
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * @param refs
   * @return
   */
  final Set<IClass> lookupClasses(Iterator<TypeReference> refs) {
    // Type references the class hierarchy cannot resolve are skipped rather than added as null.
    final IClassHierarchy cha = getSupergraph().getClassHierarchy();
    final Set<IClass> classes = HashSetFactory.make(7);
    while (refs.hasNext()) {
      final TypeReference ref = refs.next();
      final IClass c = cha.lookupClass(ref);
      if (c != null) {
        classes.add(c);
      }
    }
    return classes;
  }

  /**
   * @param m
   * @return
   */
  protected final Set<IClass> declaredThrowables(IMethod m) {
    // A null method, a null declared-exception array, or either exception while reading them all
    // give the empty set.
    try {
      if (m == null) {
        return Collections.emptySet();
      }
      final TypeReference[] declaredExceptions = m.getDeclaredExceptions();
      if (declaredExceptions == null) {
        return Collections.emptySet();
      }
      return lookupClasses(new ArrayIterator<TypeReference>(declaredExceptions));
    }
    catch (UnsupportedOperationException e) {
    }
    catch (InvalidClassFileException e) {
    }
    return Collections.emptySet();
  }

  /**
   * @param catcher
   * @param e
   * @return
   */
  final boolean mayCatch(final IExplodedBasicBlock catcher, final IClass e) {
    // True if any caught type is e or a supertype of it; caught types that do not resolve are
    // ignored.
    final IClassHierarchy cha = supergraph.getClassHierarchy();
    final Iterator<TypeReference> itr = catcher.getCaughtExceptionTypes();
    while (itr.hasNext()) {
      final IClass caught = cha.lookupClass(itr.next());
      if (caught != null && cha.isAssignableFrom(caught, e)) {
        return true;
      }
    }
    return false;
  }

  /**
   * @param src
   * @param throwables
   * @return
   */
  final boolean ignoreExceptionalEdgeFromThrowerToExit(final BasicBlockInContext<IExplodedBasicBlock> src,
      final Set<IClass> throwables) {
    // Precondition: dest is the exit block and is reached from src only by an exceptional edge.
    final ControlFlowGraph<SSAInstruction, IExplodedBasicBlock> cfg = supergraph.getCFG(src);

    assert dest.isExitBlock();
    assert !cfg.getNormalSuccessors(src.getDelegate()).contains(dest.getDelegate());
    // Counts throwables caught by at least one catch successor of src; the edge is ignored only
    // when every one is. Example: {IOException, SQLException} with a single IOException catcher
    // gives 1 of 2, so the edge is kept. An empty set gives 0 of 0, so the edge is ignored.
    int caught = 0;
    for (IClass throwable : throwables) {
      final Iterator<? extends IExplodedBasicBlock> sItr = cfg.getSuccNodes(src.getDelegate());
      while (sItr.hasNext()) {
        final IExplodedBasicBlock succ = sItr.next();
        if (succ.isCatchBlock()) {
          if (mayCatch(succ, throwable)) {
            ++caught;
            break;
          }
        }
      }
    }
    if (caught == throwables.size()) {
      return true;
    }
    return false;
  }

  /**
   * Does the catcher catch exactly Throwable and nothing else?
   * 
   * @param catcher
   * @return
   */
  final boolean catchesThrowable(final BasicBlockInContext<IExplodedBasicBlock> catcher) {
    // Only the first caught type is compared with Throwable. A catcher of Throwable plus other
    // types, or of another type alone, gives false.
    assert catcher.isCatchBlock();
    final IClassHierarchy cha = getSupergraph().getClassHierarchy();
    final Iterator<TypeReference> itr = catcher.getCaughtExceptionTypes();
    if (itr.hasNext()) {
      final IClass caught = cha.lookupClass(itr.next());
      final IClass throwable = cha.lookupClass(TypeReference.findOrCreate(ClassLoaderReference.Primordial,
          "Ljava/lang/Throwable"));
      if (throwable.equals(caught)) {
        return !itr.hasNext();
      }
    }
    return false;
  }

  /**
   * An edge from src to dest is never ignored when dest is a normal successor. An exceptional edge is ignored when
   * dest is the exit block or a catcher of Throwable only.
   * 
   * @param src
   * @return
   */
  final boolean ignoreEdgeFromNonThrower(final BasicBlockInContext<IExplodedBasicBlock> src) {
    final ControlFlowGraph<SSAInstruction, IExplodedBasicBlock> cfg = getSupergraph().getCFG(src);

    if (cfg.getNormalSuccessors(src.getDelegate()).contains(dest.getDelegate())) {
      return false;
    }
    assert cfg.getExceptionalSuccessors(src.getDelegate()).contains(dest.getDelegate());

    // Other catch blocks are kept, since their caught types are not examined for a non-thrower.
    return dest.isExitBlock() || catchesThrowable(dest);
  }

  /**
   * Never ignores a normal edge. An exceptional edge to exit is ignored only if every throwable is
   * caught on the way. One to a catch block is kept if that block may catch any throwable.
   */
  final boolean ignoreEdgeFromThrower(final BasicBlockInContext<IExplodedBasicBlock> src,
      final Set<IClass> throwables) {
    final ControlFlowGraph<SSAInstruction, IExplodedBasicBlock> cfg = supergraph.getCFG(src);

    if (cfg.getNormalSuccessors(src.getDelegate()).contains(dest.getDelegate())) {
      return false;
    }
    assert cfg.getExceptionalSuccessors(src.getDelegate()).contains(dest.getDelegate());

    if (dest.isExitBlock()) {
      return ignoreExceptionalEdgeFromThrowerToExit(src, throwables);
    }
    assert dest.isCatchBlock();

    final IExplodedBasicBlock destDelegate = dest.getDelegate();
    for (IClass e : throwables) {
      if (mayCatch(destDelegate, e)) {
        return false;
      }
    }
    // A Throwable-only catcher may catch every throwable, so reaching here with one means the loop
    // saw no throwables. Then the edge is ignored.
    if (catchesThrowable(dest)) {
      assert throwables.isEmpty();
      return true;
    }
    return false;
  }

  /**
   * Determines whether the exceptional edge from caller to this->dest can be ignored, given the exceptions declared
   * by target.
   */
  final boolean ignoreEdgeFrom(final BasicBlockInContext<IExplodedBasicBlock> caller, final IMethod target) {
    return ignoreEdgeFromThrower(caller, declaredThrowables(target));
  }

  /**
   * Kills paths starting with the def local and copies paths starting with the use local onto the
   * def, with no pass-through for extern paths. Example: def v4, use v2, in {v2.g, v4.h} gives
   * {v2.g, v4.g}.
   */
  ITrackedCallSite genByAssign(ITrackedCallSite in, final int def, final int use) {
    final LocalAP lhs = AccessPath.localAP(def);
    final LocalAP rhs = AccessPath.localAP(use);

    final Set<IAccessPath> mustPaths = HashSetFactory.make(7);
    for (IAccessPath inPath : in.getAPSet()) {
      // keep paths not overwritten by the assignment
      if (!AccessPath.hasPrefix(inPath, lhs)) {
        mustPaths.add(inPath);
      }
      // paths rooted at rhs are copied over to lhs
      if (AccessPath.hasPrefix(inPath, rhs)) {
        final List<IPathElement> suffix = AccessPath.suffix(inPath);
        final IAccessPath genPath = AccessPath.append(lhs, suffix);
        mustPaths.add(genPath);
      }
    }
    return TrackedCallSite.make(in, mustPaths);
  }

  private final String shortName() {
    // Keeps only the uppercase letters of the runtime class name, so "CallToReturnFlow" becomes
    // "CTRF".
    return getClass().getSimpleName().replaceAll("[^A-Z]", "");
  }

  final void debugIgnore(final BasicBlockInContext<IExplodedBasicBlock> src,
      final BasicBlockInContext<IExplodedBasicBlock> dest) {
    debugf("ignoring flow: " + src + " --> " + dest);
  }

  final void debugProcess(final BasicBlockInContext<IExplodedBasicBlock> src,
      final BasicBlockInContext<IExplodedBasicBlock> dest) {
    debugf("processing flow: " + src + " --> " + dest);
  }
  
  final void debug(final String msg) {
    println("  " + msg);
  }

  final void debugf(final String msg) {
    println("**" + shortName() + " " + msg);
  }

  /**
   * The first message gets the class prefix and the rest are indented; an empty array throws on
   * msgs[0].
   */
  final void debugf(final String... msgs) {
    final String first = "**" + shortName() + " ";
    println(first + msgs[0]);
    for (int i = 1; i < msgs.length; i++) {
      println("  " + msgs[i]);
    }
  }

  private final void println(final String msg) {
    if (DEBUG || VERBOSE) {
      System.err.println(msg);
    }
  }

}

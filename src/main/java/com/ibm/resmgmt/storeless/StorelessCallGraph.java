/*
 * Builds a call graph eagerly when it is constructed. It finds the entrypoints, then expands
 * breadth-first, resolving each call site to target methods through the class hierarchy. For
 * dispatch sites it narrows the targets with intraprocedural type inference on the receiver. Each
 * method gets one SCGNode in the Everywhere context. A node stores, per call-site program counter,
 * the numbers of its target nodes in the shared graph g, and mr2node indexes the nodes by method
 * reference. The query methods read those stored targets, while most removal and numbered-set
 * methods trip Assertions.UNREACHABLE. scanForCalls afterwards pairs call sites in accepted
 * classes with the specifications whose source filter accepts the resolved target.
 */
package com.ibm.resmgmt.storeless;

import com.ibm.resmgmt.storeless.spec.ITemporalSpecification;
import com.ibm.wala.analysis.typeInference.ConeType;
import com.ibm.wala.analysis.typeInference.PointType;
import com.ibm.wala.analysis.typeInference.TypeAbstraction;
import com.ibm.wala.analysis.typeInference.TypeInference;
import com.ibm.wala.cfg.ControlFlowGraph;
import com.ibm.wala.classLoader.CallSiteReference;
import com.ibm.wala.classLoader.CodeScanner;
import com.ibm.wala.classLoader.IClass;
import com.ibm.wala.classLoader.IMethod;
import com.ibm.wala.classLoader.NewSiteReference;
import com.ibm.wala.ipa.callgraph.AnalysisCache;
import com.ibm.wala.ipa.callgraph.AnalysisOptions;
import com.ibm.wala.ipa.callgraph.CGNode;
import com.ibm.wala.ipa.callgraph.CallGraph;
import com.ibm.wala.ipa.callgraph.Context;
import com.ibm.wala.ipa.callgraph.MethodTargetSelector;
import com.ibm.wala.ipa.callgraph.impl.Everywhere;
import com.ibm.wala.ipa.callgraph.impl.Util;
import com.ibm.wala.ipa.callgraph.propagation.rta.CallSite;
import com.ibm.wala.ipa.cha.IClassHierarchy;
import com.ibm.wala.shrike.shrikeCT.InvalidClassFileException;
import com.ibm.wala.ssa.DefUse;
import com.ibm.wala.ssa.IR;
import com.ibm.wala.ssa.SSAAbstractInvokeInstruction;
import com.ibm.wala.types.ClassLoaderReference;
import com.ibm.wala.types.MethodReference;
import com.ibm.wala.util.collections.EmptyIterator;
import com.ibm.wala.util.collections.Filter;
import com.ibm.wala.util.collections.HashMapFactory;
import com.ibm.wala.util.collections.HashSetFactory;
import com.ibm.wala.util.collections.MapUtil;
import com.ibm.wala.util.collections.Pair;
import com.ibm.wala.util.collections.SparseVector;
import com.ibm.wala.util.debug.Assertions;
import com.ibm.wala.util.graph.impl.NodeWithNumber;
import com.ibm.wala.util.graph.impl.SlowSparseNumberedGraph;
import com.ibm.wala.util.intset.IntIterator;
import com.ibm.wala.util.intset.IntSet;
import com.ibm.wala.util.intset.MutableSharedBitVectorIntSet;
import com.ibm.wala.core.util.ref.ReferenceCleanser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

public class StorelessCallGraph implements CallGraph {
	/**
	 * Upper bound on the targets kept when the resolved declared target belongs to the application
	 * loader. With APP_GUESS set, a site with more targets than this is trimmed by guessTargets.
	 * The three flags below select the branches taken in computeTargets(CGNode, CallSiteReference,
	 * ...).
	 */
	private static final int APP_POLYMORPHISM = 10000;
	private static final int LIB_POLYMORPHISM = 1;
	private static final boolean APP_GUESS = true;
	private static final boolean APP2LIB_GUESS = false;
	private static final boolean LIB_GUESS = false; 
	
	/**
	 * wipeCount is static, so the count of worklist iterations carries over between graphs built
	 * in the same JVM. When it passes WIPE_SOFT_CACHE_INTERVAL, ReferenceCleanser.clearSoftCaches
	 * is called and the count restarts at 0.
	 */
	private static final boolean PERIODIC_WIPE_SOFT_CACHES = true;
	private static int wipeCount = 0;
	private static final boolean USE_TYPE_INFERENCE = true;
	private static final int WIPE_SOFT_CACHE_INTERVAL = 10000;
	/**
	 * Set at the end of build(); getPossibleTargets asserts it.
	 */
	private boolean isBuilt = false;
	protected boolean DEBUG = false;

	/**
	 * Holds every node and edge. The node numbers it assigns are what SCGNode.targets stores, so
	 * each target must be added here before it is recorded.
	 */
	protected final SlowSparseNumberedGraph<CGNode> g = SlowSparseNumberedGraph.make();
	protected final IClassHierarchy cha;
	private final AnalysisCache analysisCache;
	/**
	 * Each method reference maps to an array that registerNode grows by one slot per distinct
	 * node. Nodes compare equal by method, so these arrays normally hold a single node.
	 */
	protected final Map<MethodReference, CGNode[]> mr2node = HashMapFactory.make();
	
	protected final AnalysisOptions options = new AnalysisOptions();
	private final Map<CallSite,Set<CGNode>> possibleTargetCache = HashMapFactory.make();
	// only used when USE_TYPE_INFERENCE is set
	private final Map<CGNode,TypeAbstraction[]> node2ta = HashMapFactory.make();
	private IEntrypointLocator entrypointLocator;
	private Set<SCGNode> entrypointNodes;
	/**
	 * Classes this filter rejects are expanded only to LIB_DEPTH, and scanForCalls skips them.
	 */
	private final Filter<IClass> classFilter;
	
	public StorelessCallGraph(
	  IClassHierarchy cha, 
	  IEntrypointLocator entrypointLocator,
	  AnalysisCache cache,
	  Filter<IClass> classFilter 
	) {
		this.cha = cha;
		this.analysisCache= cache;
		this.entrypointLocator = entrypointLocator;
		this.classFilter = classFilter;
		
		// Installs the default selectors into options, which getMethodTargetSelector returns.
		// build() itself resolves targets through cha.
		Util.addDefaultSelectors(options, cha);
		
		// Runs last because it reads every field assigned above. Subclass overrides of protected
		// methods such as registerNode run here, before any subclass field initializers.
		build();
	}

    public IR getIR(IMethod m, Context c) {
	    // All IR and DefUse lookups go through the shared SSA cache with the same SSA options, so
	    // nodes and callers get IRs built the same way.
	    return analysisCache.getSSACache().findOrCreateIR(m, c, options.getSSAOptions());
	}
	
	public IR getIR(CGNode n) {
	    return analysisCache.getSSACache().findOrCreateIR(n.getMethod(), n.getContext(), options.getSSAOptions());
	}

	public DefUse getDU(IMethod m, Context c) {
		return analysisCache.getSSACache().findOrCreateDU(m, c, options.getSSAOptions());
	}

	
    public DefUse getDU(CGNode n) {
		return analysisCache.getSSACache().findOrCreateDU(n.getMethod(), n.getContext(), options.getSSAOptions());
	}

	/**
	 * @see com.ibm.wala.ipa.callgraph.CallGraph#getClassHierarchy()
	 */
	@Override
    public IClassHierarchy getClassHierarchy() {
		return cha;
	}

	/**
	 * @see com.ibm.wala.ipa.callgraph.CallGraph#getEntrypointNodes()
	 */
	@Override
    public Collection<CGNode> getEntrypointNodes() {
		// Copies into a fresh set, so changes by the caller do not reach entrypointNodes.
		Collection<CGNode> result = HashSetFactory.make();
		for(SCGNode n : entrypointNodes) {
			result.add(n);
		}
		return result;
	}

	/**
	 * @see com.ibm.wala.ipa.callgraph.CallGraph#getFakeRootNode()
	 */
	@Override
    public CGNode getFakeRootNode() {
		// No synthetic root exists; the roots of this graph are the nodes from
		// getEntrypointNodes().
		Assertions.UNREACHABLE();
		return null;
	}

	@Override
    public CGNode getFakeWorldClinitNode() {
		Assertions.UNREACHABLE();
		return null;
	}

	@Override
    public Stream<CGNode> stream() {
		return g.stream();
	}

	/**
	 * @see com.ibm.wala.ipa.callgraph.CallGraph#getNode(com.ibm.wala.classLoader.IMethod, com.ibm.wala.ipa.callgraph.Context)
	 */
	@Override
    public CGNode getNode(IMethod method, Context c) {
		// Every SCGNode reports Everywhere.EVERYWHERE as its context, so only that context can
		// match here.
		CGNode[] nodes = mr2node.get(method.getReference());
		if (nodes == null) {
			return null;
		}
		for (CGNode node : nodes) {
			if (node.getContext().equals(c)) {
				return node;
			}
		}
		return null;
	}

	/**
	 * @see com.ibm.wala.ipa.callgraph.CallGraph#getNodes(com.ibm.wala.types.MethodReference)
	 */
	@Override
    public Set<CGNode> getNodes(MethodReference m) {
		CGNode[] nodes = mr2node.get(m);
		if (nodes == null) {
			return Collections.emptySet();
		}
		Set<CGNode> result = HashSetFactory.make();
		for (CGNode node : nodes) {
			result.add(node);
		}
		return result;
	}

	/**
	 * @see com.ibm.wala.ipa.callgraph.CallGraph#getNumberOfTargets(com.ibm.wala.ipa.callgraph.CGNode, com.ibm.wala.classLoader.CallSiteReference)
	 */
	@Override
    public int getNumberOfTargets(CGNode node, CallSiteReference site) {
		// Counts the targets stored on the node for this site's program counter.
		return getPossibleTargets(node, site).size();
	}

	/**
	 * @see com.ibm.wala.ipa.callgraph.CallGraph#getPossibleSites(com.ibm.wala.ipa.callgraph.CGNode, com.ibm.wala.ipa.callgraph.CGNode)
	 */
	@Override
    public Iterator<CallSiteReference> getPossibleSites(CGNode src, CGNode target) {
		// Scans every call site in the source's IR and keeps those whose stored targets include
		// target. The cast requires src to be an SCGNode of this graph.
		Collection<CallSiteReference> result = new ArrayList<CallSiteReference>();
		SCGNode caller = (SCGNode) src;
		for(Iterator<CallSiteReference> it = src.iterateCallSites(); it.hasNext(); ) {
			CallSiteReference site = it.next();
			if (caller.getPossibleTargets(site).contains(target)) {
				result.add(site);
			}
		}
		return result.iterator();
	}

	@Override
    public void removeNodeAndEdges(CGNode N) throws UnsupportedOperationException {
		Assertions.UNREACHABLE();
	}

	/**
	 * @see com.ibm.wala.util.graph.Graph#addNode(java.lang.Object)
	 */
	@Override
    public void addNode(CGNode n) {
		// Also registers the node in mr2node, so getNode and getNodes can find it.
		assert n instanceof SCGNode;
		g.addNode(n);
		registerNode((SCGNode)n);
	}

	/**
	 * @see com.ibm.wala.util.graph.Graph#containsNode(java.lang.Object)
	 */
	@Override
    public boolean containsNode(CGNode N) {
		return g.containsNode(N);
	}

	/**
	 * @see com.ibm.wala.util.graph.Graph#getNumberOfNodes()
	 */
	@Override
    public int getNumberOfNodes() {
		return g.getNumberOfNodes();
	}

	/**
	 * @see com.ibm.wala.util.graph.Graph#iterator()
	 */
	@Override
    public Iterator<CGNode> iterator() {
		return g.iterator();
	}

	/**
	 * @see com.ibm.wala.util.graph.Graph#removeNode(java.lang.Object)
	 */
	@Override
    public void removeNode(CGNode n) {
		Assertions.UNREACHABLE();
	}

	/**
	 * @see com.ibm.wala.util.graph.EdgeManager#addEdge(java.lang.Object, java.lang.Object)
	 */
	@Override
    public void addEdge(CGNode src, CGNode dst) {
	  // Adds only a graph edge. It records no call-site target, so getPossibleTargets does not
	  // report it, whereas SCGNode.addTarget does both.
	  g.addEdge(src, dst);
	}

	/**
	 * @see com.ibm.wala.util.graph.EdgeManager#getPredNodeCount(java.lang.Object)
	 */
	@Override
    public int getPredNodeCount(CGNode N) {
		return g.getPredNodeCount(N);
	}

	/**
	 * @see com.ibm.wala.util.graph.EdgeManager#getPredNodes(java.lang.Object)
	 */
	@Override
    public Iterator<CGNode> getPredNodes(CGNode N) {
		return g.getPredNodes(N);
	}

	/**
	 * @see com.ibm.wala.util.graph.EdgeManager#getSuccNodeCount(java.lang.Object)
	 */
	@Override
    public int getSuccNodeCount(CGNode N) {
		return g.getSuccNodeCount(N);
	}

	/**
	 * @see com.ibm.wala.util.graph.EdgeManager#getSuccNodes(java.lang.Object)
	 */
	@Override
    public Iterator<CGNode> getSuccNodes(CGNode N) {
		return g.getSuccNodes(N);
	}

	/**
	 * @see com.ibm.wala.util.graph.EdgeManager#hasEdge(java.lang.Object, java.lang.Object)
	 */
	@Override
    public boolean hasEdge(CGNode src, CGNode dst) {
		Assertions.UNREACHABLE();
		return false;
	}

	/**
	 * @see com.ibm.wala.util.graph.EdgeManager#removeAllIncidentEdges(java.lang.Object)
	 */
	@Override
    public void removeAllIncidentEdges(CGNode node) throws UnsupportedOperationException {
		Assertions.UNREACHABLE();
	}

	/**
	 * @see com.ibm.wala.util.graph.EdgeManager#removeEdge(java.lang.Object, java.lang.Object)
	 */
	@Override
    public void removeEdge(CGNode src, CGNode dst) throws UnsupportedOperationException {
		Assertions.UNREACHABLE();
	}

	/**
	 * @see com.ibm.wala.util.graph.EdgeManager#removeIncomingEdges(java.lang.Object)
	 */
	@Override
    public void removeIncomingEdges(CGNode node) throws UnsupportedOperationException {
		Assertions.UNREACHABLE();
	}

	/**
	 * @see com.ibm.wala.util.graph.EdgeManager#removeOutgoingEdges(java.lang.Object)
	 */
	@Override
    public void removeOutgoingEdges(CGNode node) throws UnsupportedOperationException {
		// Removes graph edges only; the call-site targets stored in the node's SCGNode are left in
		// place.
		g.removeOutgoingEdges(node);
	}

	/**
	 * @see com.ibm.wala.util.graph.NumberedGraph#getMaxNumber()
	 */
	@Override
    public int getMaxNumber() {
		return g.getMaxNumber();
	}

	/**
	 * @see com.ibm.wala.util.graph.NumberedGraph#getNode(int)
	 */
	@Override
    public CGNode getNode(int number) {
		return g.getNode(number);
	}

	/**
	 * @see com.ibm.wala.util.graph.NumberedGraph#getNumber(java.lang.Object)
	 */
	@Override
    public int getNumber(CGNode n) {
		return g.getNumber(n);
	}

	/**
	 * @see com.ibm.wala.util.graph.NumberedGraph#iterateNodes(com.ibm.wala.util.intset.IntSet)
	 */
	@Override
    public Iterator<CGNode> iterateNodes(IntSet s) {
		Assertions.UNREACHABLE();
		return null;
	}

	/**
	 * @see com.ibm.wala.util.graph.NumberedGraph#getPredNodeNumbers(java.lang.Object)
	 */
	@Override
    public IntSet getPredNodeNumbers(CGNode node) {
		Assertions.UNREACHABLE();
		return null;
	}

	/**
	 * @see com.ibm.wala.util.graph.NumberedGraph#getSuccNodeNumbers(java.lang.Object)
	 */
	@Override
    public IntSet getSuccNodeNumbers(CGNode node) {
		Assertions.UNREACHABLE();
		return null;
	}

	/**
	 * Call graph node for a method, always analyzed in the single Everywhere context.
	 */
	public class SCGNode extends NodeWithNumber implements CGNode {
		/**
		 * The analyzed method. It alone decides equality and hash code.
		 */
		public final IMethod m;
		/**
		 * Maps the program counter of call site instructions to the nodes of the
		 * possible targets (just other nodes in the call graph).
		 */
		protected final SparseVector<IntSet> targets = new SparseVector<IntSet>();
		
		public SCGNode(IMethod m) {
			this.m = m;
			// Mirrors isEligibleMethod; expandToFixedPoint and createEntrypointNodes filter with
			// that check before creating nodes.
			assert 
				!m.isNative() || m.isSynthetic() 
			: "unexpected native method " + m;
		}

		/**
		 * Returns true only when target is newly recorded for the site's program counter. For
		 * example, the first call for pc 5 creates the set, stores target's number and adds the
		 * edge; a repeat call returns false and adds nothing. Sites sharing a program counter
		 * share one set. target must already be in g, because its number comes from getNumber.
		 */
		public boolean addTarget(CallSiteReference site, CGNode target) {
			int pc = site.getProgramCounter();
			// Only this method stores sets in targets, so the cast holds.
			MutableSharedBitVectorIntSet s = (MutableSharedBitVectorIntSet) targets.get(pc);
			if (s == null) { 
				s = new MutableSharedBitVectorIntSet();
				targets.set(pc,s);
			}
			int n = getCallGraph().getNumber(target);
			if (s.contains(n)) {
				return false;
			} else {
				s.add(n);
				getCallGraph().addEdge(this,target);
				return true;
			} 
		}
		
		/**
		 * @see com.ibm.wala.ipa.callgraph.CGNode#getCFG()
		 */
        public ControlFlowGraph getCFG() {
			Assertions.UNREACHABLE();
			return null;
		}

		/**
		 * @see com.ibm.wala.ipa.callgraph.CGNode#getContext()
		 */
		@Override
        public Context getContext() {
			return Everywhere.EVERYWHERE;
		}

		/**
		 * @see com.ibm.wala.ipa.callgraph.CGNode#getDU()
		 */
		@Override
        public DefUse getDU() {
			return getCallGraph().getDU(getMethod(), getContext());
		}
		
		/**
		 * @see com.ibm.wala.ipa.callgraph.CGNode#getIR()
		 */
		@Override
        public IR getIR() {
			return getCallGraph().getIR(getMethod(), getContext());
		}

		/**
		 * @see com.ibm.wala.ipa.callgraph.CGNode#getCallGraph()
		 */
        public StorelessCallGraph getCallGraph() {
			return StorelessCallGraph.this;
		}

		/**
		 * @see com.ibm.wala.ipa.callgraph.CGNode#getMethod()
		 */
		@Override
        public IMethod getMethod() {
			return m;
		}

		/**
		 * @see com.ibm.wala.ipa.callgraph.CGNode#iterateCallSites()
		 */
		@Override
        public Iterator<CallSiteReference> iterateCallSites() {
			// An IR of null gives no call sites rather than an exception.
			if (getIR() == null) {
				return EmptyIterator.instance();
			} else {
				return getIR().iterateCallSites();
			}
		}

		/**
		 * @see com.ibm.wala.ipa.callgraph.CGNode#iterateNewSites()
		 */
		@Override
        public Iterator<NewSiteReference> iterateNewSites() {
			Assertions.UNREACHABLE();
			return null;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#hashCode()
		 */
		@Override
        public int hashCode() {
			// Equality by method alone lets a freshly made node for a method already in g be
			// recognized as present, which expandToFixedPoint relies on. Because the outer
			// instance is not compared, nodes for the same method in different graphs are also
			// equal.
			final int prime = 31;
			int result = 1;
			result = prime * result + ((m == null) ? 0 : m.hashCode());
			return result;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
        public boolean equals(Object obj) {
			if (this == obj) return true;
			if (obj == null) return false;
			if (getClass() != obj.getClass()) return false;
			final SCGNode other = (SCGNode) obj;
			if (m == null) {
				if (other.m != null) return false;
			} else if (!m.equals(other.m)) return false;
			return true;
		}

        public IClassHierarchy getClassHierarchy() {
	        return m.getClassHierarchy();
        }
        
        @Override
        public String toString() {
        	return "SCGNode: " + m;
        }

        public Set<CGNode> getPossibleTargets(CallSiteReference site) {
			// Maps stored node numbers back to nodes through g. A site never expanded, for example
			// beyond LIB_DEPTH or after an InvalidClassFileException, yields an empty set.
			IntSet s = targets.get(site.getProgramCounter());
			if (s == null) {
				return Collections.emptySet();
			} else {
				Set<CGNode> h = HashSetFactory.make(s.size());
				for(IntIterator it = s.intIterator(); it.hasNext(); ) {
					int i = it.next();
					h.add(getCallGraph().getNode(i));
				}
				return h;
			}
     	}

	}
	
	public String toString() {
		return g.toString();
	}
	
	/**
	 * Keeps one slot per distinct node under a method reference. The first registration fills the
	 * initial one-slot array; a node equal to one already stored is ignored; any other node copies
	 * the array into one longer by one. For example, [A] plus B becomes [A, B].
	 */
	protected void registerNode(SCGNode node) {
		MethodReference reference = node.getMethod().getReference();
		CGNode[] nodes = mr2node.get(reference);
		if (nodes == null) {
			nodes = new CGNode[1];
			mr2node.put(reference, nodes);
		}
		for(int i = 0; i < nodes.length; i++) {
			if (nodes[i] == null) {
				nodes[i] = node;
				return;
			} else if (nodes[i].equals(node)) {
				return;
			}
		}
		CGNode[] newNodes = new CGNode[nodes.length+1];
		System.arraycopy(nodes,0,newNodes,0,nodes.length);
		mr2node.put(reference, newNodes);
		newNodes[nodes.length] = node;
	}
	
	
	public boolean isEligibleMethod(IMethod m) {
		// A native method qualifies only when it has a synthetic model.
		if (m.isNative() && !m.isSynthetic()) {
			return false;
		}
		return true;
	}
	
	
	
	public AnalysisCache getAnalysisCache() {
		return analysisCache;
	}

	public MethodTargetSelector getMethodTargetSelector() {
		return options.getMethodTargetSelector();
	}
	
	private void build() {
		// Registers the hierarchy and cache with ReferenceCleanser, so the periodic
		// clearSoftCaches during expansion covers them.
		ReferenceCleanser.registerClassHierarchy(cha);
		ReferenceCleanser.registerCache(getAnalysisCache());
		Set<IMethod> entrypoints = entrypointLocator.locateEntrypoints(cha);
		if (DEBUG)  { 
			System.err.println("Found " + entrypoints.size() + " entrypoints");
			for(IMethod m : entrypoints) {
				System.err.println("\t"+m.getSignature());
			}
		}
		expandToFixedPoint(entrypoints);
		isBuilt = true;
		if (DEBUG)  {
			System.err.println("CG size " + getNumberOfNodes());
		}

	}
	
	/**
	 * Static and not final, so a change affects every graph built afterwards.
	 */
	private static int LIB_DEPTH = 1;
	
	/**
	 * Builds the graph breadth-first from the entrypoints. A callee is enqueued for expansion only
	 * when it is first added. When both the caller and the callee are rejected by classFilter, the
	 * depth grows by one, and the callee is expanded only while the depth is at most LIB_DEPTH.
	 * For example, a rejected entrypoint at depth 0 enqueues a rejected callee at depth 1. That
	 * callee adds its rejected callees to the graph at depth 2, but they are never enqueued or
	 * expanded, so they have no targets.
	 */
	private void expandToFixedPoint(Set<IMethod> entrypoints) {
		// createEntrypointNodes throws on any ineligible entrypoint before expansion starts.
		entrypointNodes = createEntrypointNodes(entrypoints);
		LinkedList<Pair<SCGNode,Integer>> worklist = new LinkedList<Pair<SCGNode,Integer>>();
		for(SCGNode node : entrypointNodes) {
			if (! g.containsNode(node)) {
				g.addNode(node);
				registerNode(node);
				worklist.addLast(Pair.make(node,0));
			}
		}
		// Hierarchy lookups for cone receivers are shared across all nodes of this one build.
		Map<Pair<MethodReference,IClass>,Collection<IMethod>> targetCache = HashMapFactory.make();
		while (! worklist.isEmpty()) {
			if (PERIODIC_WIPE_SOFT_CACHES) {
			  wipeCount++;
			  if (wipeCount > WIPE_SOFT_CACHE_INTERVAL) {
				 wipeCount = 0;
				 ReferenceCleanser.clearSoftCaches();
			  }
			}
			Pair<SCGNode,Integer> curNodePair = worklist.removeFirst();
			SCGNode curNode = curNodePair.fst;
			int depth = curNodePair.snd;
			// Works out whether the caller is of interest once; the depth rule compares it with
			// each callee's status.
			boolean curIsNotOfInterest = !classFilter.accepts(curNode.getMethod().getDeclaringClass());
			try {
				// Keys come from the bytecode call sites, and each value holds the targets that
				// survived the filtering in computeTargets.
				Map<CallSiteReference,Set<IMethod>> callees = computeTargets(curNode, getAnalysisCache(), targetCache);
				for(CallSiteReference site : callees.keySet()) {
					for(IMethod c : callees.get(site)) {
						// skip native methods that have no synthetic model
						if (! isEligibleMethod(c)) {
							continue;
						}
						SCGNode n = new SCGNode(c);
						boolean isNotOfInterest = !classFilter.accepts(n.getMethod().getDeclaringClass());
						// Only a newly added node is enqueued, so each method is expanded at most
						// once. A later caller still gets an edge and a target entry.
						if (!g.containsNode(n)) {
							g.addNode(n);
							registerNode(n);
							// An accepted caller or callee keeps the current depth, and the depth
							// never resets. For example, an accepted callee of a depth-1 library
							// node is enqueued at depth 1, and its library callees go in at depth
							// 1 as well.
							if (curIsNotOfInterest && isNotOfInterest) {
								if (depth < LIB_DEPTH) {
								   worklist.addLast(Pair.make(n,depth+1));
								}
							} else {
								worklist.addLast(Pair.make(n,depth));
							}
							g.addEdge(curNode,n);
						} else {
							g.addEdge(curNode,n);
						}
						// Records the site-to-target mapping that getPossibleTargets reads;
						// addTarget also calls addEdge for a newly recorded target.
						curNode.addTarget(site, n);
					}
				}
			} catch (InvalidClassFileException e) {
				// The node stays in the graph with no targets at any of its sites.
				System.err.println("Call graph building avoids expanding node " + curNode);
			}
		}

	}

	private Set<SCGNode> createEntrypointNodes(Set<IMethod> entrypoints) {
		Set<SCGNode> ret = HashSetFactory.make(entrypoints.size());
		for(IMethod m : entrypoints) {
			if (isEligibleMethod(m)) {
				SCGNode node = new SCGNode(m);
				ret.add(node);
			} else {
				// A single native entrypoint without a model aborts construction of the whole
				// graph.
				throw new IllegalStateException("entrypoint is ineligible: " + m);
			}
		}
		return ret;
	}

    
	/**
	 * @see CallGraph#getPossibleTargets(com.ibm.wala.ipa.callgraph.CGNode,
	 *      com.ibm.wala.classLoader.CallSiteReference)
	 */
	@Override
    public Set<CGNode> getPossibleTargets(CGNode node, CallSiteReference site) {
		// Answers only from targets stored during build; nothing is resolved lazily here.
		assert isBuilt;
		assert node instanceof SCGNode;
		SCGNode n = (SCGNode) node;
		return n.getPossibleTargets(site);
		
	}


	/**
	 * @param site the call site reference to check
	 */
	private static Collection<IMethod> computePossibleTargets(CallSiteReference site, IClassHierarchy cha, TypeAbstraction receiverType, Map<Pair<MethodReference,IClass>,Collection<IMethod>> cache) {
		// Special and static sites resolve to the declared target alone, or to an empty set if it
		// does not resolve. Dispatch sites with no receiver type, or with TOP, take every target
		// the class hierarchy offers. A PointType gives one resolution, and a ConeType gives a
		// cached hierarchy lookup. Any other abstraction trips
		// the assertion and yields null.
		if (site.isSpecial() || site.isStatic()) {
	      IMethod m = cha.resolveMethod(site.getDeclaredTarget());
	      return m == null ? Collections.<IMethod>emptySet() : Collections.singleton(m);
		} else {
			if (receiverType == null || receiverType.equals(TypeAbstraction.TOP)) {
				// Copies the hierarchy's targets into a fresh mutable set.
				return HashSetFactory.make(cha.getPossibleTargets(site.getDeclaredTarget()));
			} else {
				if (receiverType instanceof PointType) {
					return Collections.singleton(cha.resolveMethod(receiverType.getType(),site.getDeclaredTarget().getSelector()));
				} else if (receiverType instanceof ConeType) {
					// The receiver's type is the root of the cone, so the lookup covers it and its
					// subtypes.
					return getPossibleTargetsFromCha(site.getDeclaredTarget(),receiverType.getType(),cha, cache);
				} else {
					assert false: "need to handle " + receiverType + " class " + receiverType.getClass();
					return null;
				}
			}
		}
	}
	
	/**
	 * Caches by declared target and receiver class. The cached collection is returned through an
	 * unmodifiable view, so callers cannot alter cached entries.
	 */
	private static Collection<IMethod> getPossibleTargetsFromCha(MethodReference declaredTarget, IClass recv, IClassHierarchy cha, Map<Pair<MethodReference,IClass>,Collection<IMethod>> cache) {
		Pair<MethodReference,IClass> p = Pair.make(declaredTarget,recv);
	    Collection<IMethod> result = cache.get(p);
	    if (result == null) {
	    	result = cha.getPossibleTargets(recv, declaredTarget);
	    	cache.put(p, result);
	    }
	    return Collections.unmodifiableCollection(result);
    }

	private Set<IMethod> computeTargets(CGNode node, CallSiteReference site, AnalysisCache analysisCache, Map<Pair<MethodReference,IClass>,Collection<IMethod>> targetCache) {
		TypeAbstraction receiver = null;
		// Only virtual and interface sites get a receiver type; a null receiver falls back to all
		// hierarchy targets.
		if (site.isDispatch() && USE_TYPE_INFERENCE) {
			receiver = typeOfReceiver(node, site);
		}
		// get all targets of the calls, or those targets cut by types if we know them.
		Collection<IMethod> targets = computePossibleTargets(site, cha, receiver, targetCache);
		// now handle library/application call issues.
		Set<IMethod> result = HashSetFactory.make();
		// The application-versus-library decision rests on the declaring class of the resolved
		// declared target. If the declared target does not resolve, the result stays empty
		// whatever targets were found.
		IMethod declaredTarget = getClassHierarchy().resolveMethod(site.getDeclaredTarget());
		if (declaredTarget != null) {
			if (isApplication(declaredTarget.getDeclaringClass())) {
				if (APP_GUESS) {
					// With the bound at 10000, an application site with 12 targets keeps all 12,
					// while one with 10005 targets keeps 10000 chosen by guessTargets.
					if (targets.size() <= APP_POLYMORPHISM) {
						addAllUnspecified(result, targets);
					} else {
						addAllUnspecified(result,guessTargets(targets,result,declaredTarget,APP_POLYMORPHISM));
					}
				} else {
					addAllUnspecified(result,targets);
				}
			} else {
				// With APP2LIB_GUESS false, library sites take the else branch. They keep targets
				// only when at most one exists, so a library interface call with 3 implementors
				// gets no targets.
				if (APP2LIB_GUESS && targets.size()==1) {
					if (isApplication(targets.iterator().next().getDeclaringClass())) {
						if (LIB_GUESS) {
							addAllUnspecified(result,guessTargets(targets,result,declaredTarget,LIB_POLYMORPHISM));
						} else {
							addAllUnspecified(result,targets);
						}
					} else {
						if (LIB_GUESS) {
						    addAllUnspecified(result,guessTargets(targets,result,declaredTarget,LIB_POLYMORPHISM));
						} else {
							addAllUnspecified(result,targets);
						}
					}
				} else {
					if (targets.size()<= 1) {
						addAllUnspecified(result,targets);
					}
				}
			}
		}
		return result;
	}


	/**
	 * Puts the declared target first when it is among the candidates, then fills from the
	 * candidates' iteration order until polyMorphismBound is reached. The caller invokes it only
	 * when there are more candidates than the bound, so the iterator is not exhausted first.
	 */
	private Set<IMethod> guessTargets(Collection<IMethod> allPossibleTargets, Set<IMethod> result, IMethod declaredTarget, int polyMorphismBound) {
		Set<IMethod> callees = HashSetFactory.make();
		if (allPossibleTargets.contains(declaredTarget)) {
			callees.add(declaredTarget);
		}
		for(Iterator<IMethod> it = allPossibleTargets.iterator(); callees.size() < polyMorphismBound; ) {
			callees.add(it.next());
		}
		return callees;
	}


	private TypeAbstraction typeOfReceiver(CGNode node, CallSiteReference site) {
		IR ir = node.getIR();
		// The receiver type is used only when exactly one instruction maps to the site with a
		// non-negative index; any other case returns null, which means every hierarchy target.
		IntSet s = ir.getCallInstructionIndices(site);
		if (s != null && s.size()==1) {
		  int index = s.intIterator().next();
		  if (index > -1) {
		     SSAAbstractInvokeInstruction call = (SSAAbstractInvokeInstruction) ir.getInstructions()[index];
		     return getType(node,ir,call.getReceiver());
		  }
		}
		return null;		
    }
	
	
	/**
	 * Runs type inference once per node and caches every value's abstraction in node2ta, indexed
	 * by SSA value number. The cache keeps the results for all expanded nodes until the graph is
	 * dropped.
	 */
	private TypeAbstraction getType(CGNode node, IR ir, int valueNumber) {
		TypeAbstraction[] typeAbstractions = node2ta.get(node);
		if (typeAbstractions == null) {
			TypeInference typeInference = TypeInference.make(ir, false);
			typeAbstractions = typeInference.extractAllResults();
			node2ta.put(node, typeAbstractions);
		}
		return typeAbstractions[valueNumber];
	}
	
	
	private Map<CallSiteReference,Set<IMethod>> computeTargets(CGNode node, AnalysisCache analysisCache, Map<Pair<MethodReference,IClass>,Collection<IMethod>> targetCache) throws InvalidClassFileException {
        IMethod m = node.getMethod();
        Map<CallSiteReference, Set<IMethod>> result = HashMapFactory.make();
        // Call sites come from scanning the method's bytecode, not from its IR. Each site maps to
        // the union of targets computed for it.
        for(CallSiteReference site : CodeScanner.getCallSites(m)) {
        	Set<IMethod> s = MapUtil.findOrCreateSet(result, site);
        	s.addAll(computeTargets(node,site,analysisCache,targetCache));
        }
		return result;
	}
	
	/**
	 * Walks the smaller collection and returns its first element also in the bigger one, or null
	 * when they share none. On equal sizes c2 is walked, and the element found depends on c2's
	 * iteration order.
	 */
	public static IMethod chooseOneFromIntersection(Collection<IMethod> c1, Collection<IMethod> c2) {
		Collection<IMethod> smaller = c1.size() < c2.size() ? c1 : c2;
		Collection<IMethod> bigger = smaller == c1 ? c2 : c1;
		for(Iterator<IMethod> it = smaller.iterator(); it.hasNext(); ) {
			IMethod m = it.next();
			if (bigger.contains(m)) {
				return m;
			}
		}
		return null;
	}



	private void addAllUnspecified(Set<IMethod> set, Collection<IMethod> targets) {
	   set.addAll(targets);
    }
	
	private static boolean isApplication(IClass klass) {
		// A class counts as application code only when its loader reference is the Application
		// loader.
		return klass.getClassLoader().getReference().equals(ClassLoaderReference.Application);
	}
	
	
	
	/**
	 * Walks every graph node whose class the filter accepts and scans its bytecode call sites. A
	 * site is recorded for each specification whose source filter accepts the resolved declared
	 * target. When several specifications accept the same site, the last one in c wins, while the
	 * LinkedHashMap keeps the order in which sites were first recorded.
	 */
	public Map<CallSite,ITemporalSpecification> scanForCalls(Collection<ITemporalSpecification> c) {
		try {
			Map<CallSite,ITemporalSpecification> result = new LinkedHashMap<CallSite,ITemporalSpecification>();
			for(CGNode n : this) {
				if (classFilter.accepts(n.getMethod().getDeclaringClass())) {
				    for(CallSiteReference site : CodeScanner.getCallSites(n.getMethod())) { 
					    for(ITemporalSpecification spec: c) {
				 	       IMethod t = getClassHierarchy().resolveMethod(site.getDeclaredTarget());
					       if (t != null && spec.sourceFilter().accepts(t)) {
						      result.put(new CallSite(site,n),spec);
					       }
					     }
				    }
				}
			}
		return result;
		} catch (InvalidClassFileException e) {
			// A class-file error is printed and then trips the unreachable assertion; the null
			// return follows only when assertions are off.
			e.printStackTrace();
			Assertions.UNREACHABLE();
			return null;
		}
	}
		
	
}

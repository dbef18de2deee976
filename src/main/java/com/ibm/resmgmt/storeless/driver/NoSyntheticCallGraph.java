package com.ibm.resmgmt.storeless.driver;

import com.ibm.wala.ipa.callgraph.CGNode;
import com.ibm.wala.ipa.callgraph.CallGraph;
import com.ibm.wala.ipa.callgraph.impl.PartialCallGraph;
import com.ibm.wala.util.graph.Graph;
import com.ibm.wala.util.graph.GraphSlicer;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The nodes of a call graph less the synthetic ones (the fake root, the fake world clinit and
 * synthetic models), with the edges among those left. The entrypoints are cg's.
 */
public final class NoSyntheticCallGraph extends PartialCallGraph {

  private NoSyntheticCallGraph(CallGraph cg, Collection<CGNode> roots, Graph<CGNode> nodes) {
    super(cg, roots, nodes);
  }

  public static NoSyntheticCallGraph make(CallGraph cg) {
    Set<CGNode> nodes = new LinkedHashSet<CGNode>();
    for (CGNode n : cg) {
      if (!n.getMethod().isWalaSynthetic()) {
        nodes.add(n);
      }
    }
    return new NoSyntheticCallGraph(cg, cg.getEntrypointNodes(), GraphSlicer.prune(cg, nodes::contains));
  }
}

/*
 * Numbers tracked call sites for the solver and orders pending path edges so that work entering
 * application methods is taken before work elsewhere.
 */
package com.ibm.resmgmt.storeless;

import com.ibm.resmgmt.storeless.tracked.ITrackedCallSite;
import com.ibm.wala.dataflow.IFDS.PathEdge;
import com.ibm.wala.dataflow.IFDS.UnorderedDomain;
import com.ibm.wala.ipa.callgraph.CGNode;
import com.ibm.wala.ipa.cfg.BasicBlockInContext;
import com.ibm.wala.ssa.analysis.IExplodedBasicBlock;
import com.ibm.wala.types.ClassLoaderReference;

/**
 * Domain of tracked call sites that gives path edges entering application code priority over other path edges.
 */
public class AccessPathMustSetDomain extends
    UnorderedDomain<ITrackedCallSite, BasicBlockInContext<IExplodedBasicBlock>> {  
  @Override
  public boolean hasPriorityOver(PathEdge<BasicBlockInContext<IExplodedBasicBlock>> p1,
      PathEdge<BasicBlockInContext<IExplodedBasicBlock>> p2) {
    CGNode n1 = p1.getEntry().getNode();
    
    // p1 wins here only when its entry method's class comes from the Application loader and p2's
    // does not. All other pairs, including two application edges, fall back to the base ordering.
    if (n1.getMethod().getDeclaringClass().getClassLoader().getReference().equals(ClassLoaderReference.Application)) {
      CGNode n2 = p2.getEntry().getNode();
      if (!n2.getMethod().getDeclaringClass().getClassLoader().getReference().equals(ClassLoaderReference.Application)) {
        return true;
      }
    }
    
    return super.hasPriorityOver(p1, p2);
  }
  
}

/*
 * Runs the resource analysis over an existing call graph for a set of temporal specifications.
 * perform first scans each accepted call graph node for call sites whose resolved target a
 * specification's source filter accepts. It then hands that site-to-specification map, with the
 * call graph stripped of synthetic nodes, to ResourceAnalysis and returns its results. The static
 * helpers convert between entry point objects and their methods.
 */
package com.ibm.resmgmt.storeless.driver;

import com.ibm.resmgmt.storeless.ResourceAnalysis;
import com.ibm.resmgmt.storeless.result.IResults;
import com.ibm.resmgmt.storeless.spec.Filters;
import com.ibm.resmgmt.storeless.spec.ITemporalSpecification;
import com.ibm.wala.classLoader.CallSiteReference;
import com.ibm.wala.classLoader.CodeScanner;
import com.ibm.wala.classLoader.IClass;
import com.ibm.wala.classLoader.IMethod;
import com.ibm.wala.util.CancelException;
import com.ibm.wala.ipa.callgraph.AnalysisCache;
import com.ibm.wala.ipa.callgraph.AnalysisCacheImpl;
import com.ibm.wala.ipa.callgraph.CGNode;
import com.ibm.wala.ipa.callgraph.CallGraph;
import com.ibm.wala.ipa.callgraph.impl.DefaultEntrypoint;
import com.ibm.wala.ipa.callgraph.propagation.rta.CallSite;
import com.ibm.wala.shrike.shrikeCT.InvalidClassFileException;
import com.ibm.wala.util.collections.Filter;
import com.ibm.wala.util.debug.Assertions;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class DriverForRSAR {
  private final CallGraph cg;

  private final Set<ITemporalSpecification> specs;
  private final Filter<IClass> classFilter;
  
  private static final boolean DEBUG = false;

  /**
   * Walks the bytecode call sites of each node except the fake root and nodes whose declaring
   * class the filter rejects, resolving each declared target through the class hierarchy;
   * unresolved targets are skipped. The keys pair the site with its node, so the same bytecode
   * site in two nodes yields two entries. When several specifications accept one target, the last
   * one iterated is the one kept.
   */
  @SuppressWarnings("restriction")
  private static Map<CallSite, ITemporalSpecification> scanForCalls(CallGraph cg,
      Collection<ITemporalSpecification> c, Filter<IClass> classFilter) {
    try  {
      Map<CallSite, ITemporalSpecification> result =
        new LinkedHashMap<CallSite, ITemporalSpecification>();
      for (CGNode n : cg) {
        if (!classFilter.accepts(n.getMethod().getDeclaringClass()) ||
            n.equals(cg.getFakeRootNode())) {
          continue;
        }
        for (CallSiteReference site : CodeScanner.getCallSites(n.getMethod())) {
          for (ITemporalSpecification spec : c) {
            IMethod t = cg.getClassHierarchy().resolveMethod(site.getDeclaredTarget());
            if (t != null && spec.sourceFilter().accepts(t)) {
              result.put(new CallSite(site, n), spec);
            }
          }
        }
      }
      return result;
    } catch (InvalidClassFileException e) {
      e.printStackTrace();
      Assertions.UNREACHABLE();
      return null;
    }
  }

  public DriverForRSAR(
      Set<ITemporalSpecification> specs, CallGraph cg) {
    this.specs = specs;
    this.cg = cg;
    classFilter = Filters.acceptAll();
  }

  public IResults perform(Collection<CGNode> entries) throws CancelException {
    AnalysisCache cache = new AnalysisCacheImpl();
    Map<CallSite, ITemporalSpecification> sourceCalls =
      scanForCalls(cg, specs, classFilter);
    NoSyntheticCallGraph ncg = NoSyntheticCallGraph.make(cg);
    ResourceAnalysis ra = new ResourceAnalysis(ncg, sourceCalls, cache);
    ra.analyze();
    return ra.getResults();
  }
  
  public static Set<IMethod> methods(Set<DefaultEntrypoint> entrypoints) {
    Set<IMethod> ret = new LinkedHashSet<IMethod>();
    for (DefaultEntrypoint e : entrypoints) {
      ret.add(e.getMethod());
    }
    return ret;
  }
  
  /**
   * Wraps each method as a DefaultEntrypoint using the method's own class hierarchy, keeping input
   * order.
   */
  public static Set<DefaultEntrypoint> entrypoints(Set<IMethod> methods) {
    Set<DefaultEntrypoint> ret = new LinkedHashSet<DefaultEntrypoint>();
    for (IMethod m : methods) {
      ret.add(new DefaultEntrypoint(m, m.getClassHierarchy()));
    }
    return ret;
  }
}

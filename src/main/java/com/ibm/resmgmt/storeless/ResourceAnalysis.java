/*
 * Runs a storeless resource analysis: the constructor stores the call graph, the cache and the
 * temporal specification for each call site. analyze creates a fresh Results, builds a
 * StorelessProblem that writes into it, and solves that problem with StorelessSolver bounded by
 * TABULATION_BOUND. getResults, printResult and printStats read state that analyze sets, so
 * analyze must run first; before it, getResults returns null.
 */
package com.ibm.resmgmt.storeless;

import com.ibm.resmgmt.storeless.result.IResults;
import com.ibm.resmgmt.storeless.result.Results;
import com.ibm.resmgmt.storeless.spec.ITemporalSpecification;
import com.ibm.resmgmt.storeless.tracked.ITrackedCallSite;
import com.ibm.wala.dataflow.IFDS.TabulationResult;
import com.ibm.wala.util.CancelException;
import com.ibm.wala.ipa.callgraph.AnalysisCache;
import com.ibm.wala.ipa.callgraph.CGNode;
import com.ibm.wala.ipa.callgraph.CallGraph;
import com.ibm.wala.ipa.callgraph.propagation.rta.CallSite;
import com.ibm.wala.ipa.cfg.BasicBlockInContext;
import com.ibm.wala.ssa.analysis.IExplodedBasicBlock;

import java.util.Map;

/**
 * Runs the storeless resource analysis over a call graph.
 */
public class ResourceAnalysis {
  private CallGraph cg;
  private AnalysisCache analysisCache;
  private final Map<CallSite, ITemporalSpecification> tempSpecs;
  private
  TabulationResult<BasicBlockInContext<IExplodedBasicBlock>, CGNode, ITrackedCallSite> answer;
  /**
   * Passed to StorelessSolver as its tabulation bound.
   */
  private static final int TABULATION_BOUND
      = 1000000;
  private static final boolean DEBUG = false;
  private StorelessProblem problem;
  private Results results;

  public ResourceAnalysis(CallGraph cg,
      Map<CallSite, ITemporalSpecification> tempSpecs, AnalysisCache cache) {
    this.cg = cg;
    this.analysisCache = cache;
    this.tempSpecs = tempSpecs;
  }

  /**
   * Each call replaces results, problem and answer, so results from an earlier run are not kept.
   */
  public void analyze() throws CancelException {
    this.results = new Results();
    this.problem = new StorelessProblem(cg, analysisCache, tempSpecs, results);
    // FIXME report back on the tabulation bounds?
    // FIXME allow the cancellation of long-running solving?
    StorelessSolver solver = new StorelessSolver(problem, TABULATION_BOUND, null);
    this.answer = solver.solve();
  }

  public IResults getResults() {
    return results;
  }

  public void printResult() {
    System.out.println(results);
  }

  /**
   * Reads answer, which only analyze assigns, and writes the domain size, the domain and the
   * tabulation result to standard error.
   */
  public void printStats() {
    System.err.println("Domain size = " + answer.getProblem().getDomain().getSize());
    System.err.println("Domain: " + answer.getProblem().getDomain());
    System.err.println("Result: " + answer);
  }
}

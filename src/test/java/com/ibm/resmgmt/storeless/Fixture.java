package com.ibm.resmgmt.storeless;

import com.ibm.resmgmt.storeless.result.IResults;
import com.ibm.resmgmt.storeless.result.SpecificationViolation;
import com.ibm.resmgmt.storeless.spec.Filters;
import com.ibm.resmgmt.storeless.spec.ITemporalSpecification;
import com.ibm.resmgmt.storeless.spec.TemporalSpecification;
import com.ibm.wala.classLoader.IClass;
import com.ibm.wala.classLoader.IMethod;
import com.ibm.wala.core.util.config.AnalysisScopeReader;
import com.ibm.wala.ipa.callgraph.AnalysisCacheImpl;
import com.ibm.wala.ipa.callgraph.AnalysisScope;
import com.ibm.wala.ipa.cha.ClassHierarchyFactory;
import com.ibm.wala.ipa.cha.IClassHierarchy;
import com.ibm.wala.types.ClassLoaderReference;
import com.ibm.wala.types.Selector;
import com.ibm.wala.types.TypeReference;
import com.ibm.wala.util.collections.Filter;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * What the tests share, built once: a class hierarchy over the sample programs (package samples,
 * compiled with the tests) against the JDK, the two rules of the README's example, and the
 * storeless call graph and analysis over the samples' public callers of those rules' sources.
 */
public final class Fixture {
  public static final IClassHierarchy cha;
  public static final AnalysisScope scope;
  public static final Filter<IClass> samples = Filters.allClasses("samples");
  public static final IClass fis;
  public static final ITemporalSpecification mustClose;
  public static final ITemporalSpecification noReadAfterClose;
  public static final Set<ITemporalSpecification> specs = new LinkedHashSet<>();
  private static StorelessCallGraph cg;
  private static ResourceAnalysis analysis;
  private static IResults results;

  static {
    try {
      scope = AnalysisScopeReader.instance.makeJavaBinaryAnalysisScope("target/test-classes", null);
      cha = ClassHierarchyFactory.make(scope);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
    fis = cha.lookupClass(TypeReference.findOrCreate(ClassLoaderReference.Primordial, "Ljava/io/FileInputStream"));
    mustClose = TemporalSpecification.mustFollow(Filters.publicInitFilter(fis),
        Filters.exactFilter(method(fis, "close()V")), true);
    noReadAfterClose = TemporalSpecification.mustNotFollow(Filters.exactFilter(method(fis, "close()V")),
        Filters.exactFilter(method(fis, "read()I")), true);
    specs.add(mustClose);
    specs.add(noReadAfterClose);
  }

  private Fixture() {
  }

  public static IClass sample(String name) {
    return cha.lookupClass(TypeReference.findOrCreate(ClassLoaderReference.Application, "Lsamples/" + name));
  }

  public static IMethod method(IClass c, String selector) {
    return c.getMethod(Selector.make(selector));
  }

  public static synchronized StorelessCallGraph callGraph() {
    if (cg == null) {
      cg = new StorelessCallGraph(cha, EntrypointLocator.make(cha, samples, specs), new AnalysisCacheImpl(), samples);
    }
    return cg;
  }

  /** The analysis of the calls of the rules' sources in callGraph(), run. */
  public static synchronized ResourceAnalysis analysis() throws Exception {
    if (analysis == null) {
      analysis = new ResourceAnalysis(callGraph(), callGraph().scanForCalls(specs), new AnalysisCacheImpl());
      analysis.analyze();
    }
    return analysis;
  }

  /** The violations that analysis() found, condensed. */
  public static IResults results() throws Exception {
    return analysis().getResults().condense();
  }

  /** Each violation of spec as its origin, or as "origin followed by witness" for a never-follow rule. */
  public static Set<String> reports(IResults results, ITemporalSpecification spec) {
    Set<String> reports = new TreeSet<>();
    for (SpecificationViolation sv : results.violations(spec)) {
      reports.add(sv.origin() + (spec == mustClose ? "" : " followed by " + sv.witness()));
    }
    return reports;
  }
}

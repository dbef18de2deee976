/*
 * Builds a class hierarchy over the class files at the given path and states two rules on
 * FileInputStream: a public constructor call must be followed by close(), and close() must not be
 * followed by read(). It picks entrypoints from those rules and checks the rules twice. The first
 * run uses ResourceAnalysis over a StorelessCallGraph, seeded with the calls of the rules'
 * sources. The second uses DriverForRSAR over WALA's 0-CFA call graph. Both runs share one
 * locator, so they start from the same entrypoint methods, and each result is printed as a
 * TestResult.
 */
import com.ibm.resmgmt.storeless.EntrypointLocator;
import com.ibm.resmgmt.storeless.IEntrypointLocator;
import com.ibm.resmgmt.storeless.ResourceAnalysis;
import com.ibm.resmgmt.storeless.StorelessCallGraph;
import com.ibm.resmgmt.storeless.driver.DriverForRSAR;
import com.ibm.resmgmt.storeless.driver.TestResult;
import com.ibm.resmgmt.storeless.spec.Filters;
import com.ibm.resmgmt.storeless.spec.ITemporalSpecification;
import com.ibm.resmgmt.storeless.spec.TemporalSpecification;
import com.ibm.wala.classLoader.IClass;
import com.ibm.wala.classLoader.Language;
import com.ibm.wala.core.util.config.AnalysisScopeReader;
import com.ibm.wala.ipa.callgraph.AnalysisCacheImpl;
import com.ibm.wala.ipa.callgraph.AnalysisOptions;
import com.ibm.wala.ipa.callgraph.AnalysisScope;
import com.ibm.wala.ipa.callgraph.CallGraph;
import com.ibm.wala.ipa.callgraph.impl.Util;
import com.ibm.wala.ipa.cha.ClassHierarchyFactory;
import com.ibm.wala.ipa.cha.IClassHierarchy;
import com.ibm.wala.types.ClassLoaderReference;
import com.ibm.wala.types.Selector;
import com.ibm.wala.types.TypeReference;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Finds FileInputStream leaks, and reads after close, in a directory or jar of class files
 * (default: the sample program), once on the storeless call graph and once on WALA's 0-CFA one.
 */
public class LeakExample {
  public static void main(String[] args) throws Exception {
    // The first argument, if any, replaces the default class path target/sample.
    String path = args.length > 0 ? args[0] : "target/sample";
    AnalysisScope scope = AnalysisScopeReader.instance.makeJavaBinaryAnalysisScope(path, null);
    IClassHierarchy cha = ClassHierarchyFactory.make(scope);

    // FileInputStream is looked up under the primordial loader because it comes from the JDK, not
    // from the analysed classes.
    IClass fis = cha.lookupClass(
        TypeReference.findOrCreate(ClassLoaderReference.Primordial, "Ljava/io/FileInputStream"));
    Set<ITemporalSpecification> specs = new LinkedHashSet<>();
    specs.add(TemporalSpecification.mustFollow(Filters.publicInitFilter(fis),
        Filters.exactFilter(fis.getMethod(Selector.make("close()V"))), true));
    specs.add(TemporalSpecification.mustNotFollow(
        Filters.exactFilter(fis.getMethod(Selector.make("close()V"))),
        Filters.exactFilter(fis.getMethod(Selector.make("read()I"))), true));
    // Given the rules, the locator keeps public application methods that call a rule's source,
    // directly or through a helper; printing it lists them under an ENTRYPOINTS heading.
    IEntrypointLocator locator = EntrypointLocator.make(cha, Filters.acceptApplication(), specs);
    System.out.println(locator);

    System.out.println("\n== Storeless call graph");
    StorelessCallGraph scg =
        new StorelessCallGraph(cha, locator, new AnalysisCacheImpl(), Filters.acceptApplication());
    // scanForCalls maps each call site of a rule's source in the storeless graph to its rule, and
    // that map is what the analysis is given to track.
    ResourceAnalysis analysis =
        new ResourceAnalysis(scg, scg.scanForCalls(specs), new AnalysisCacheImpl());
    // analyze() runs before getResults() so that the results hold what it found.
    analysis.analyze();
    System.out.println(new TestResult(analysis.getResults(), scg, Filters.acceptApplication()));

    System.out.println("\n== WALA 0-CFA call graph");
    // The 0-CFA run uses the locator's entrypoint methods, converted by DriverForRSAR, so both
    // graphs start from the same methods.
    AnalysisOptions options =
        new AnalysisOptions(scope, DriverForRSAR.entrypoints(locator.locateEntrypoints(cha)));
    CallGraph cg = Util.makeZeroCFABuilder(Language.JAVA, options, new AnalysisCacheImpl(), cha)
        .makeCallGraph(options, null);
    // The same rules are checked from the 0-CFA graph's entrypoint nodes, and the outcome is
    // printed with the same application filter as the storeless run.
    System.out.println(new TestResult(new DriverForRSAR(specs, cg).perform(cg.getEntrypointNodes()),
        cg, Filters.acceptApplication()));
  }
}

/*
 * Captures one analysis run's condensed violations together with how many distinct methods and
 * classes of the call graph pass a class filter. It prints them using the inherited formatting.
 */
package com.ibm.resmgmt.storeless.driver;

import com.ibm.resmgmt.storeless.result.IResults;
import com.ibm.resmgmt.storeless.result.SpecificationViolation;
import com.ibm.resmgmt.storeless.spec.ITemporalSpecification;
import com.ibm.wala.classLoader.IClass;
import com.ibm.wala.classLoader.IMethod;
import com.ibm.wala.ipa.callgraph.CGNode;
import com.ibm.wala.ipa.callgraph.CallGraph;
import com.ibm.wala.util.collections.Filter;

import java.util.LinkedHashSet;
import java.util.Set;

@SuppressWarnings("restriction")
public final class TestResult extends AbstractTestResult {
  private final IResults results;
  private final int numberOfMethods;
  private final int numberOfClasses;
  
  /**
   * Condensing here means numberOfLeaks counts at most one violation per origin location. A method
   * with several call graph nodes, as in different contexts, is counted once because the sets
   * deduplicate.
   */
  public TestResult(IResults results, CallGraph cg, Filter<IClass> filter) {
    this.results = results.condense();
    Set<IMethod> methods = new LinkedHashSet<IMethod>();
    Set<IClass> classes = new LinkedHashSet<IClass>();
    for (CGNode n : cg) {
      IMethod m = n.getMethod();
      IClass c = m.getDeclaringClass();
      if (filter.accepts(c)) {
        classes.add(c);
        methods.add(m);
      }
    }
    numberOfClasses = classes.size();
    numberOfMethods = methods.size();
  }
  
  @Override
  public int numberOfMethods() {
    return numberOfMethods;
  }

  @Override
  public int numberOfClasses() {
    return numberOfClasses;
  }

  @Override
  public int numberOfLeaks() {
    return results.size();
  }
  
  public IResults violations() {
    return results;
  }
  
  /**
   * Each violated specification comes from at least one recorded violation, so its set is expected
   * to be non-empty.
   */
  public String toString() {
    StringBuilder b = new StringBuilder();
    b.append(printStats());
    for (ITemporalSpecification spec : results.violated()) {
      Set<SpecificationViolation> violations = results.violations(spec);
      assert !violations.isEmpty();
      b.append(print(spec, violations));
    }
    return b.toString();
  }

}

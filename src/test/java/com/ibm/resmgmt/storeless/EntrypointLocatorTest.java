/*
 * Checks the ways EntrypointLocator chooses entrypoints over the shared Fixture hierarchy: from a
 * given method set, from signature strings, from every public method of the filtered classes, and
 * from public callers of the rules' sources. It also checks that an empty signature list is
 * refused. Finally, in a small hierarchy where every class is primordial, it checks how expand
 * grows a frontier of methods by one level of callers per round.
 */
package com.ibm.resmgmt.storeless;

import static com.ibm.resmgmt.storeless.Fixture.cha;
import static com.ibm.resmgmt.storeless.Fixture.method;
import static com.ibm.resmgmt.storeless.Fixture.sample;
import static com.ibm.resmgmt.storeless.Fixture.samples;
import static com.ibm.resmgmt.storeless.Fixture.specs;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.wala.classLoader.BinaryDirectoryTreeModule;
import com.ibm.wala.classLoader.IClass;
import com.ibm.wala.classLoader.IMethod;
import com.ibm.wala.ipa.callgraph.AnalysisScope;
import com.ibm.wala.ipa.cha.ClassHierarchyFactory;
import com.ibm.wala.ipa.cha.IClassHierarchy;
import com.ibm.wala.types.ClassLoaderReference;
import com.ibm.wala.types.TypeReference;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class EntrypointLocatorTest {

  private static String signature(IMethod m) {
    return m.getReference().getSignature();
  }

  @Test
  void locatesGivenMethodsSignaturesPublicMethodsAndPublicCallersOfSources() {
    IMethod leak = method(sample("Leaks"), "leak(Ljava/lang/String;)I");
    IEntrypointLocator given = EntrypointLocator.make(Set.of(leak));
    assertEquals(Set.of(leak), given.locateEntrypoints(cha));
    // toString prints "ENTRYPOINTS:" and then one qualified signature per line.
    assertEquals("ENTRYPOINTS:\nsamples.Leaks.leak(Ljava/lang/String;)I", given.toString());

    // A signature that matches no method, here samples.Leaks.none()V, adds nothing and does not
    // fail, leaving only leak.
    assertEquals(Set.of(leak), EntrypointLocator.make(cha,
        List.of("samples.Leaks.leak(Ljava/lang/String;)I", "samples.Leaks.none()V")).locateEntrypoints(cha));

    // With a class filter and no rules, Chain's public constructor is chosen and its non-public
    // a() is not.
    Set<IMethod> publicMethods = EntrypointLocator.make(cha, samples).locateEntrypoints(cha);
    assertTrue(publicMethods.contains(method(sample("Chain"), "<init>()V")));
    assertFalse(publicMethods.contains(method(sample("Chain"), "a()V")));

    Set<IMethod> callers = EntrypointLocator.make(cha, samples, specs).locateEntrypoints(cha);
    // direct callers, a caller through a helper, and no helper that is not public
    assertTrue(callers.contains(leak));
    assertTrue(callers.contains(method(sample("ReturnsOpen"), "use(Ljava/lang/String;I)I")));
    assertFalse(callers.contains(method(sample("ReturnsOpen"), "open(Ljava/lang/String;I)Ljava/io/FileInputStream;")));
    // Chain's constructor, chosen above when no rules were given, is dropped once the rules narrow
    // the set to callers of the sources.
    assertFalse(callers.contains(method(sample("Chain"), "<init>()V")));
  }

  @Test
  void anEmptyListOfSignaturesIsAnError() {
    assertThrows(IllegalArgumentException.class, () -> EntrypointLocator.make(cha, Collections.<String>emptyList()));
  }

  @Test
  void expandAddsOneLevelOfPrimordialCallersPerRound() throws Exception {
    // a small hierarchy: java.lang.Object and the samples, all primordial
    Path object = Files.createTempFile("Object", ".class");
    // Object's own class file is copied out so that the small scope has java.lang.Object without
    // the rest of the JDK.
    try (InputStream in = Object.class.getResourceAsStream("Object.class")) {
      Files.copy(in, object, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }
    AnalysisScope scope = AnalysisScope.createJavaAnalysisScope();
    scope.addClassFileToScope(ClassLoaderReference.Primordial, object.toFile());
    // The compiled samples are added under the primordial loader too, since this test expects
    // expand to add primordial callers.
    scope.addToScope(ClassLoaderReference.Primordial, new BinaryDirectoryTreeModule(new File("target/test-classes")));
    IClassHierarchy small = ClassHierarchyFactory.make(scope);
    IClass chain = small.lookupClass(TypeReference.findOrCreate(ClassLoaderReference.Primordial, "Lsamples/Chain"));

    Set<IMethod> frontier = Set.of(method(chain, "d()V"), method(chain, "w()V"));
    // Zero rounds return the frontier unchanged.
    assertEquals(frontier, EntrypointLocator.expand(frontier, 0));
    // One round keeps d() and w() and adds c() and x(), the callers one level up that the test
    // expects in Chain.
    assertEquals(Set.of(method(chain, "d()V"), method(chain, "c()V"), method(chain, "w()V"), method(chain, "x()V")),
        EntrypointLocator.expand(frontier, 1));
  }
}

/*
 * Checks the method and class filters that specifications are built from, and how temporal
 * specifications compare. The first test builds filters for FileInputStream's public constructors
 * and its close method. It checks that factory filters over samples.Factory reduce to exact
 * filters. It also checks that a mustFollow rule equals the same rule built through spec with its
 * kind spelled out, but differs when the kind, the flag or the filter order changes. The second
 * test checks package-prefix class filters, the concrete-public narrowing, and the application and
 * all filters.
 */
package com.ibm.resmgmt.storeless.spec;

import static com.ibm.resmgmt.storeless.Fixture.cha;
import static com.ibm.resmgmt.storeless.Fixture.fis;
import static com.ibm.resmgmt.storeless.Fixture.method;
import static com.ibm.resmgmt.storeless.Fixture.sample;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.wala.classLoader.IClass;
import com.ibm.wala.types.ClassLoaderReference;
import com.ibm.wala.types.TypeReference;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class SpecTest {

  @Test
  void rulesOverMethodFilters() {
    IMethodFilter inits = Filters.publicInitFilter(fis);
    IMethodFilter close = Filters.exactFilter(method(fis, "close()V"));
    assertTrue(inits.accepts(method(fis, "<init>(Ljava/lang/String;)V")));
    assertFalse(inits.accepts(method(fis, "close()V")));
    // An exact filter reports the reference of its single method as its whole accepted set.
    assertEquals(Set.of(method(fis, "close()V").getReference()), close.accepted());

    IClass factory = sample("Factory");
    IClass inputStream = cha.lookupClass(TypeReference.findOrCreate(ClassLoaderReference.Primordial, "Ljava/io/InputStream"));
    // The static factory filter over Factory keeps only open. reopen is an instance method and
    // hidden is not public, though both return a FileInputStream, and name returns a String.
    assertEquals(Filters.exactFilter(method(factory, "open(Ljava/lang/String;)Ljava/io/FileInputStream;")),
        Filters.publicStaticFactoryFilter(factory, inputStream));
    // The member factory filter also takes the public instance method reopen. It still leaves out
    // hidden, which is not public, and name, whose String return type is not an InputStream.
    assertEquals(Filters.exactFilter(Set.of(method(factory, "open(Ljava/lang/String;)Ljava/io/FileInputStream;"),
        method(factory, "reopen(Ljava/lang/String;)Ljava/io/FileInputStream;"))),
        Filters.publicMemberFactoryFilter(factory, inputStream));

    ITemporalSpecification mustClose = TemporalSpecification.mustFollow(inits, close, true);
    // mustFollow equals spec with MUST_ALWAYS_FOLLOW, and equality holds by value because the
    // filters here are built anew.
    assertEquals(mustClose, TemporalSpecification.spec(Filters.publicInitFilter(fis),
        Filters.exactFilter(method(fis, "close()V")), ITemporalSpecification.Kind.MUST_ALWAYS_FOLLOW, true));
    // The kind, the boolean flag and the order of the two filters each take part in equality.
    assertNotEquals(mustClose, TemporalSpecification.mustNotFollow(inits, close, true));
    assertNotEquals(mustClose, TemporalSpecification.mustFollow(inits, close, false));
    assertNotEquals(mustClose, TemporalSpecification.mustFollow(close, inits, true));
  }

  @Test
  void classFilters() {
    IClass leaks = sample("Leaks");
    IClass hidden = cha.lookupClass(TypeReference.findOrCreate(ClassLoaderReference.Application, "Lsamples/Hidden"));
    IClass closeable = cha.lookupClass(TypeReference.findOrCreate(ClassLoaderReference.Primordial, "Ljava/io/Closeable"));

    assertTrue(Filters.allClasses("samples").accepts(leaks));
    // allClasses matches by package: "samples" accepts Leaks but not FileInputStream. "java/io"
    // alone rejects the interface Closeable, while a list holding "java/io" accepts the class
    // FileInputStream.
    assertFalse(Filters.allClasses("samples").accepts(fis));
    assertFalse(Filters.allClasses("java/io").accepts(closeable));
    assertTrue(Filters.allClasses(List.of("java/io", "samples")).accepts(fis));
    // An empty package list accepts no class.
    assertFalse(Filters.allClasses(List.of()).accepts(leaks));

    // Hidden is package-private and abstract, so allClasses takes it but concretePublic filters it
    // out.
    assertTrue(Filters.allClasses("samples").accepts(hidden));
    assertFalse(Filters.concretePublic(Filters.allClasses("samples")).accepts(hidden));
    assertTrue(Filters.concretePublic(Filters.allClasses("samples")).accepts(leaks));

    // acceptApplication fails the primordial FileInputStream, while acceptAll takes it.
    assertTrue(Filters.acceptApplication().accepts(leaks));
    assertFalse(Filters.acceptApplication().accepts(fis));
    assertTrue(Filters.acceptAll().accepts(fis));
  }
}

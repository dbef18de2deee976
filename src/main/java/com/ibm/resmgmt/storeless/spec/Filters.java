/*
 * Builds method filters that accept an exact set of method references, and class predicates that
 * select classes by package prefix, concreteness and visibility, or class loader. Each
 * method-filter factory scans a class's declared methods, collects the matches into an
 * insertion-ordered set and wraps that set in a SetFilter. A SetFilter matches a method by its
 * MethodReference and compares equal to any IMethodFilter whose accepted() set holds the same
 * references. The class predicates are anonymous Filter instances, and concretePublic can wrap any
 * of them to narrow it further.
 */
package com.ibm.resmgmt.storeless.spec;

import com.ibm.wala.classLoader.IClass;
import com.ibm.wala.classLoader.IMethod;
import com.ibm.wala.ipa.cha.IClassHierarchy;
import com.ibm.wala.types.ClassLoaderReference;
import com.ibm.wala.types.MethodReference;
import com.ibm.wala.util.collections.Filter;
import com.ibm.wala.core.util.strings.Atom;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public final class Filters {

  /**
   * Holds the accepted references fixed after construction, which is why the hash code can be
   * computed once and cached.
   */
  private static final class SetFilter implements IMethodFilter {

    final Set<MethodReference> accepted;
    final int hashcode;

    SetFilter(final Set<IMethod> methods) {
      // The set must be non-empty because toString reads the first element without checking; an
      // empty result from a factory fails here when assertions are enabled.
      assert !methods.isEmpty();
      if (methods.size() != 1) {
        // Sized so the count fits under the default 0.75 load factor, e.g. 4 methods gives round(4
        // / .75) = round(5.33) = 5.
        accepted = new HashSet<>((int) Math.round(methods.size() / .75));
        for (final IMethod m : methods) {
          accepted.add(m.getReference());
        }
      } else {
        // A single method is stored as an immutable singleton rather than a hash set.
        accepted = Collections.singleton(methods.iterator().next().getReference());
      }
      // A HashSet and a singleton with equal elements give the same Set hash code, so this value
      // is consistent with equals below.
      hashcode = accepted.hashCode();
    }

    @Override
    public boolean accepts(final IMethod m) {
      return this.accepted.contains(m.getReference());
    }

    @Override
    public Set<MethodReference> accepted() {
      return Collections.unmodifiableSet(accepted);
    }

    @Override
    public boolean equals(final Object o) {
      if (this == o) {
        return true;
      }
      if (o == null) {
        return false;
      }
      // Another SetFilter is compared set to set; any other IMethodFilter is compared through its
      // accepted() view.
      if (o.getClass() == SetFilter.class) {
        return accepted.equals(((SetFilter) o).accepted);
      }
      if (o instanceof IMethodFilter) {
        return accepted.equals(((IMethodFilter) o).accepted());
      }
      return false;
    }

    @Override
    public int hashCode() {
      return hashcode;
    }

    @Override
    public String toString() {
      final StringBuilder b = new StringBuilder();
      b.append("IMethodFilter.accepts=[");
      final Iterator<MethodReference> itr = this.accepted.iterator();
      // Safe only because the constructor requires at least one accepted method.
      b.append(itr.next().getSignature());
      while (itr.hasNext()) {
        b.append(", ").append(itr.next().getSignature());
      }
      b.append("]");
      return b.toString();
    }
  }

  private Filters() {
    // Not to be instantiated.
  }

  public static IMethodFilter exactFilter(final IMethod method) {
    assert method != null;
    return new SetFilter(Collections.singleton(method));
  }

  public static IMethodFilter exactFilter(final Set<IMethod> methods) {
    assert !methods.isEmpty();
    return new SetFilter(methods);
  }

  /**
   * Accepts the public constructors declared directly by the class; inherited ones are not
   * included.
   */
  public static IMethodFilter publicInitFilter(final IClass klass) {
    final Set<IMethod> methods = new LinkedHashSet<>();
    for (final IMethod m : klass.getDeclaredMethods()) {
      if (m.isInit() && m.isPublic()) {
        methods.add(m);
      }
    }
    return new SetFilter(methods);
  }

  public static IMethodFilter publicStaticFactoryFilter(final IClass f, final IClass p) {
    final Set<IMethod> methods = new LinkedHashSet<>();
    final IClassHierarchy cha = f.getClassHierarchy();
    for (final IMethod m : f.getDeclaredMethods()) {
      if (m.isStatic() && m.isPublic()) {
        // Return types the hierarchy cannot resolve to a class come back null and are skipped.
        final IClass returnType = cha.lookupClass(m.getReturnType());
        // Keeps methods whose return type is p itself or a subtype of p.
        if (returnType != null && cha.isAssignableFrom(p, returnType)) {
          methods.add(m);
        }
      }
    }
    return new SetFilter(methods);
  }

  /**
   * Unlike the static variant, instance methods qualify too, as long as they are public and return
   * p or a subtype.
   */
  public static IMethodFilter publicMemberFactoryFilter(final IClass f, final IClass p) {
    final Set<IMethod> methods = new LinkedHashSet<>();
    final IClassHierarchy cha = f.getClassHierarchy();
    for (final IMethod m : f.getDeclaredMethods()) {
      if (m.isPublic()) {
        final IClass returnType = cha.lookupClass(m.getReturnType());
        if (returnType != null && cha.isAssignableFrom(p, returnType)) {
          // Besides the declared method, also accept every possible target
          // of a call to it on the factory class.
          methods.add(m);
          // Adds every method a call through this reference on receiver class f could dispatch to,
          // so calls resolved to an override are also accepted.
          methods.addAll(cha.getPossibleTargets(f, m.getReference()));
        }
      }
    }
    return new SetFilter(methods);
  }

  /**
   * A plain character prefix test, so a prefix also matches any package whose name merely begins
   * with the same characters; a null package atom never matches.
   */
  private static boolean startsWith(final Atom atom, final String str) {
    if (atom == null || atom.length() < str.length()) {
      return false;
    }
    for (int i = 0, max = str.length(); i < max; ++i) {
      if (atom.getVal(i) != str.charAt(i)) {
        return false;
      }
    }
    return true;
  }

  public static Filter<IClass> allClasses(final String packageName) {
    return new Filter<IClass>() {
      @Override
      public boolean accepts(final IClass c) {
        // Interfaces are always rejected, whatever their package.
        return !c.isInterface() && startsWith(c.getName().getPackage(), packageName);
      }
    };
  }

  public static Filter<IClass> allClasses(final Collection<String> packageNames) {
    return new Filter<IClass>() {
      @Override
      public boolean accepts(final IClass c) {
        // Accepts a non-interface class if its package begins with any one of the given names; an
        // empty collection accepts nothing.
        if (!c.isInterface()) {
          for (final String packageName : packageNames) {
            if (startsWith(c.getName().getPackage(), packageName)) {
              return true;
            }
          }
        }
        return false;
      }
    };
  }

  public static Filter<IClass> concretePublic(final Filter<IClass> filter) {
    return new Filter<IClass>() {
      @Override
      public boolean accepts(final IClass c) {
        // The cheap abstract and public checks run first, so the wrapped filter only ever sees
        // concrete public classes.
        return !c.isAbstract() && c.isPublic() && filter.accepts(c);
      }
    };
  }

  public static Filter<IClass> acceptApplication() {
    return new Filter<IClass>() {
      @Override
      public boolean accepts(final IClass c) {
        // Only classes loaded by the application loader pass; library and primordial classes are
        // rejected.
        return c.getClassLoader().getReference().equals(ClassLoaderReference.Application);
      }
    };
  }

  public static Filter<IClass> acceptAll() {
    return new Filter<IClass>() {
      @Override
      public boolean accepts(final IClass c) {
        return true;
      }
    };
  }
}

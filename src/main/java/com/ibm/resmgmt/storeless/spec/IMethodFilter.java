package com.ibm.resmgmt.storeless.spec;

import com.ibm.wala.classLoader.IMethod;
import com.ibm.wala.types.MethodReference;

import java.util.Set;

public interface IMethodFilter {

  /**
   * Whether the given method is accepted by this filter.
   */
  boolean accepts(final IMethod m);

  /**
   * The exact set of methods accepted by this filter.
   *
   * @return an unmodifiable set of accepted methods.
   */
  Set<MethodReference> accepted();

  /**
   * Redeclared so filter equality is part of the contract. SetFilter compares filters by their
   * accepted sets.
   */
  @Override
  boolean equals(final Object o);

  @Override
  int hashCode();
}

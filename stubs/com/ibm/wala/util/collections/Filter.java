/*
 * Stand-in for the Filter interface of old WALA releases, which no served WALA has any more.
 * It holds the one member this library calls; the library's own filters implement it.
 */
package com.ibm.wala.util.collections;

public interface Filter<T> {
  boolean accepts(T o);
}

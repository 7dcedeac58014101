// Stand-in for the host platform's containers.Predicate: a test of one value.
package com.intellij.util.containers;

@FunctionalInterface
public interface Predicate<T> {
  boolean apply(T input);
}

// Stand-in for the host platform's PairProcessor: consumes pairs of values, false stops the walk.
package com.intellij.util;

@FunctionalInterface
public interface PairProcessor<S, T> {
  boolean process(S s, T t);
}

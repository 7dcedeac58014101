// Stand-in for the host platform's Processor: consumes values, false stops the walk.
package com.intellij.util;

@FunctionalInterface
public interface Processor<T> {
  boolean process(T t);
}

// Stand-in for the host platform's Consumer: takes one value.
package com.intellij.util;

@FunctionalInterface
public interface Consumer<T> extends java.util.function.Consumer<T> {
  void consume(T t);

  /** The same as {@link #consume}, for callers that take the JDK's consumer. */
  @Override
  default void accept(T t) {
    consume(t);
  }
}

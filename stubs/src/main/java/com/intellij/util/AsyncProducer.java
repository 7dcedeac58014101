// Stand-in for the host platform's AsyncProducer: produces a value later and hands it to a consumer.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;

import java.util.function.Consumer;

@FunctionalInterface
public interface AsyncProducer<T> {
  void produce(@NotNull Consumer<? super T> consumer);
}

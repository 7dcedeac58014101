// Stand-in for the host platform's SynchronizedClearableLazy: a value computed on first use that can be dropped to compute again.
package com.intellij.util.concurrency;

import org.jetbrains.annotations.NotNull;

import java.util.function.Supplier;

public class SynchronizedClearableLazy<T> implements Supplier<T> {
  private final Supplier<? extends T> myInitializer;
  private T myValue;
  private boolean myComputed;

  public SynchronizedClearableLazy(@NotNull Supplier<? extends T> initializer) {
    myInitializer = initializer;
  }

  @Override
  public synchronized T get() {
    if (!myComputed) {
      myValue = myInitializer.get();
      myComputed = true;
    }
    return myValue;
  }

  public T getValue() {
    return get();
  }

  public synchronized void drop() {
    myComputed = false;
    myValue = null;
  }

  public synchronized boolean isInitialized() {
    return myComputed;
  }
}

// Stand-in for the host platform's ClearableLazyValue: a value computed on first use that can be
// dropped and is then computed again.
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;

public abstract class ClearableLazyValue<T> {
  private T myValue;

  protected abstract @NotNull T compute();

  public synchronized @NotNull T getValue() {
    if (myValue == null) myValue = compute();
    return myValue;
  }

  public synchronized boolean isCached() {
    return myValue != null;
  }

  public synchronized void drop() {
    myValue = null;
  }
}

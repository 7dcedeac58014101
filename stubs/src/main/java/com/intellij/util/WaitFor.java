// Stand-in for the host platform's WaitFor: the constructor polls condition() until it holds or the timeout (ms, negative for none) passes.
package com.intellij.util;

public abstract class WaitFor {
  private boolean myConditionRealized;

  public WaitFor() {
    this(-1);
  }

  public WaitFor(int timeoutMs) {
    long deadline = timeoutMs < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeoutMs;
    while (!(myConditionRealized = condition()) && System.currentTimeMillis() < deadline) {
      try {
        Thread.sleep(10);
      }
      catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return;
      }
    }
  }

  protected abstract boolean condition();

  public boolean isConditionRealized() {
    return myConditionRealized;
  }
}

// Stand-in for the host platform's TimeoutUtil: sleeping without a checked interruption.
package com.intellij.util;

public final class TimeoutUtil {
  private TimeoutUtil() {
  }

  public static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}

// Stand-in for the performance-test plugin's Waiter: polls a condition until it holds.
package com.jetbrains.performancePlugin.commands;

import org.jetbrains.annotations.NotNull;

import java.util.concurrent.CountDownLatch;
import java.util.function.Supplier;

public final class Waiter {
  private Waiter() {
  }

  /** A latch that opens once the condition, polled every 100 ms on a daemon thread, holds. */
  public static @NotNull CountDownLatch checkCondition(@NotNull Supplier<Boolean> condition) {
    CountDownLatch latch = new CountDownLatch(1);
    Thread poller = new Thread(() -> {
      try {
        while (!Boolean.TRUE.equals(condition.get())) {
          Thread.sleep(100);
        }
        latch.countDown();
      }
      catch (InterruptedException ignored) {
      }
    }, "Waiter");
    poller.setDaemon(true);
    poller.start();
    return latch;
  }
}

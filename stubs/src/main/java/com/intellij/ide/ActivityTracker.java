// Stand-in for the host platform's ActivityTracker: counts the user-visible changes after which actions are updated.
package com.intellij.ide;

import org.jetbrains.annotations.NotNull;

public final class ActivityTracker {
  private static final ActivityTracker INSTANCE = new ActivityTracker();
  private volatile int myCount;

  public static @NotNull ActivityTracker getInstance() {
    return INSTANCE;
  }

  public synchronized void inc() {
    myCount++;
  }

  public int getCount() {
    return myCount;
  }
}

// Stand-in for the host platform's Update: a runnable queued in a MergingUpdateQueue under an identity.
package com.intellij.util.ui.update;

import org.jetbrains.annotations.NotNull;

public abstract class Update extends SuspendingUpdateExecution implements Runnable {
  private final Object myIdentity;

  public Update(@NotNull Object identity) {
    myIdentity = identity;
  }

  public @NotNull Object getIdentity() {
    return myIdentity;
  }

  /** An update of this identity that runs the runnable. */
  public static @NotNull Update create(@NotNull Object identity, @NotNull Runnable runnable) {
    return new Update(identity) {
      @Override
      public void run() {
        runnable.run();
      }
    };
  }

  /** Whether this update makes the queued one redundant; by default it does not. */
  public boolean canEat(@NotNull Update update) {
    return false;
  }
}

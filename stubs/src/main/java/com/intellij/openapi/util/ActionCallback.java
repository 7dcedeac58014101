// Stand-in for the host platform's ActionCallback: the outcome of an asynchronous UI request; callbacks run once it is done.
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public class ActionCallback {
  public static final ActionCallback DONE = new ActionCallback().setDone();

  private boolean myDone;
  private final List<Runnable> myOnDone = new ArrayList<>();

  public synchronized @NotNull ActionCallback setDone() {
    myDone = true;
    for (Runnable runnable : myOnDone) runnable.run();
    myOnDone.clear();
    return this;
  }

  public synchronized boolean isDone() {
    return myDone;
  }

  public synchronized @NotNull ActionCallback doWhenDone(@NotNull Runnable runnable) {
    if (myDone) runnable.run();
    else myOnDone.add(runnable);
    return this;
  }
}

// Stand-in for the host platform's DumbModeTask: work done while indexes are not ready (dumb mode).
package com.intellij.openapi.project;

import com.intellij.openapi.progress.ProgressIndicator;
import org.jetbrains.annotations.NotNull;

public abstract class DumbModeTask {
  private final Object myEquivalenceObject;

  public DumbModeTask() {
    this(new Object());
  }

  public DumbModeTask(@NotNull Object equivalenceObject) {
    myEquivalenceObject = equivalenceObject;
  }

  public @NotNull Object getEquivalenceObject() {
    return myEquivalenceObject;
  }

  public abstract void performInDumbMode(@NotNull ProgressIndicator indicator);
}

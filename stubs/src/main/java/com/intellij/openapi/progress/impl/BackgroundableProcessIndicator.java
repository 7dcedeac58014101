// Stand-in for the host platform's BackgroundableProcessIndicator: the indicator of a background task; delegates share its cancel checks.
package com.intellij.openapi.progress.impl;

import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.wm.ex.ProgressIndicatorEx;
import org.jetbrains.annotations.NotNull;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BackgroundableProcessIndicator extends EmptyProgressIndicator {
  private final List<ProgressIndicatorEx> myDelegates = new CopyOnWriteArrayList<>();

  public BackgroundableProcessIndicator(@NotNull Task.Backgroundable task) {
  }

  public BackgroundableProcessIndicator(@org.jetbrains.annotations.Nullable com.intellij.openapi.project.Project project,
                                        @NotNull com.intellij.openapi.progress.TaskInfo info,
                                        @NotNull com.intellij.openapi.progress.PerformInBackgroundOption option) {
    setText(info.getTitle());
  }

  public void addStateDelegate(@NotNull ProgressIndicatorEx delegate) {
    myDelegates.add(delegate);
  }

  @Override
  public void checkCanceled() {
    // Only the cancel check reaches the delegates here; the platform's indicator also passes text,
    // fraction and state changes on to them.
    for (ProgressIndicatorEx delegate : myDelegates) delegate.checkCanceled();
    super.checkCanceled();
  }
}

// Stand-in for the host platform's problems-view Problem: one problem shown in the Problems tool window.
package com.intellij.analysis.problemsView;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Problem {
  @NotNull String getText();

  default @Nullable String getDescription() {
    return null;
  }
}

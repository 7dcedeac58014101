// Stand-in for the host platform's RunDialog: the dialog editing a run configuration before it runs; no dialog is shown here, so nothing is confirmed.
package com.intellij.execution.impl;

import com.intellij.execution.Executor;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RunDialog {
  private RunDialog() {
  }

  public static boolean editConfiguration(@NotNull Project project, @NotNull RunnerAndConfigurationSettings configuration, @NotNull String title,
                                          @Nullable Executor executor) {
    return false;
  }
}

// Stand-in for the host platform's RunProfile: something that can be run.
package com.intellij.execution.configurations;

import org.jetbrains.annotations.NotNull;

public interface RunProfile {
  @NotNull String getName();

  /**
   * Abstract in the platform; this stub gives null by default.
   */
  default @org.jetbrains.annotations.Nullable RunProfileState getState(@NotNull com.intellij.execution.Executor executor,
                                                                      @NotNull com.intellij.execution.runners.ExecutionEnvironment environment)
    throws com.intellij.execution.ExecutionException {
    return null;
  }

  default @org.jetbrains.annotations.Nullable javax.swing.Icon getIcon() {
    return null;
  }
}

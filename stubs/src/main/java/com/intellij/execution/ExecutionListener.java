// Stand-in for the host platform's ExecutionListener: told when a run of the project starts its process.
package com.intellij.execution;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import org.jetbrains.annotations.NotNull;

public interface ExecutionListener {
  default void processStarting(@NotNull String executorId, @NotNull ExecutionEnvironment env) {
  }

  default void processStarted(@NotNull String executorId, @NotNull ExecutionEnvironment env, @NotNull ProcessHandler handler) {
  }
}

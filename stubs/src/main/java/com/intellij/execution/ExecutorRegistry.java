// Stand-in for the host platform's ExecutorRegistry: the executors runs can be started with (the built-in Run, Debug and Coverage ones, then the registered ones).
package com.intellij.execution;

import com.intellij.execution.executors.DefaultDebugExecutor;
import com.intellij.execution.executors.DefaultRunExecutor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public class ExecutorRegistry {
  private static final ExecutorRegistry INSTANCE = new ExecutorRegistry();
  private final List<Executor> myExecutors = List.of(DefaultRunExecutor.getRunExecutorInstance(), DefaultDebugExecutor.getDebugExecutorInstance(),
                                                   new com.intellij.coverage.CoverageExecutor());

  public static @NotNull ExecutorRegistry getInstance() {
    return INSTANCE;
  }

  public @Nullable Executor getExecutorById(@NotNull String executorId) {
    for (Executor executor : myExecutors) {
      if (executor.getId().equals(executorId)) return executor;
    }
    return new com.intellij.openapi.extensions.ExtensionPointName<Executor>("com.intellij.executor").findFirstSafe(e -> e.getId().equals(executorId));
  }
}

// Stand-in for the host platform's DefaultRunExecutor: the plain "Run" executor.
package com.intellij.execution.executors;

import com.intellij.execution.Executor;
import org.jetbrains.annotations.NotNull;

public class DefaultRunExecutor extends Executor {
  public static final String EXECUTOR_ID = "Run";
  private static final DefaultRunExecutor INSTANCE = new DefaultRunExecutor();

  public static @NotNull Executor getRunExecutorInstance() {
    return INSTANCE;
  }

  @Override
  public @NotNull String getId() {
    return EXECUTOR_ID;
  }
}

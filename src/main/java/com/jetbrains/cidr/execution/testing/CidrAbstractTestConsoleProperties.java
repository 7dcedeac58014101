package com.jetbrains.cidr.execution.testing;

import com.intellij.execution.ExecutionTarget;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.testframework.sm.runner.SMTRunnerConsoleProperties;
import org.jetbrains.annotations.NotNull;

import java.util.regex.Pattern;

/**
 * Console settings of a C/C++ test run: the run's configuration and executor, the target it runs
 * on, and the pattern by which the framework's failed-assertion lines are recognised.
 */
public abstract class CidrAbstractTestConsoleProperties extends SMTRunnerConsoleProperties {
  @NotNull private final ExecutionTarget myExecutionTarget;

  protected CidrAbstractTestConsoleProperties(@NotNull RunConfiguration config,
                                              @NotNull String testFrameworkName,
                                              @NotNull Executor executor,
                                              @NotNull ExecutionTarget executionTarget) {
    super(config, testFrameworkName, executor);
    myExecutionTarget = executionTarget;
  }

  @NotNull
  public ExecutionTarget getExecutionTarget() {
    return myExecutionTarget;
  }

  @NotNull
  public abstract Pattern getAssertionPattern();
}

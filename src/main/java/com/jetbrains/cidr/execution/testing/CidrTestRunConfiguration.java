package com.jetbrains.cidr.execution.testing;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.CommandLineState;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.jetbrains.cidr.execution.CidrLauncher;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A run configuration that runs tests: what to run is kept in its test data.
 */
public interface CidrTestRunConfiguration extends RunConfiguration {
  @NotNull
  CidrTestRunConfigurationData<?> getTestData();

  /**
   * The state that runs the tests; with failed tests given, only those run again.
   */
  @Nullable
  default CommandLineState createState(@NotNull ExecutionEnvironment environment, @NotNull Executor executor,
                                       @Nullable CidrTestScope failedTests) throws ExecutionException {
    return getTestData().createState(environment, executor, failedTests);
  }

  /**
   * The launcher that starts the test program of a run of the state.
   */
  @NotNull
  CidrLauncher createLauncher(@NotNull ExecutionEnvironment environment);

  /**
   * The run of this configuration limited to the given tests.
   */
  @NotNull
  default CidrRerunFailedTestsAction.CidrReturnTestProfile createTestRunProfile(@NotNull CidrTestScope scope) {
    return new CidrRerunFailedTestsAction.CidrReturnTestProfile(this, scope);
  }
}

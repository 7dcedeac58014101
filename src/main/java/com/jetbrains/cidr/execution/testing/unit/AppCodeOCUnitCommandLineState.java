/*
 * Holds the command-line state for an OCUnit test run. The constructor hands the shared test state
 * the configuration's launcher, the optional scope of failed tests and a supplier of an empty
 * scope. Each instance draws one random UUID when it is built and returns that same value for its
 * whole life. The launcher reads this UUID back to tag a UI-test session. The overrides plug in
 * this framework's rerun-failed action and scope element type.
 */
package com.jetbrains.cidr.execution.testing.unit;

import com.intellij.execution.Executor;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.testframework.sm.runner.ui.SMTRunnerConsoleView;
import com.jetbrains.cidr.execution.testing.AppCodeTestRunConfiguration;
import com.jetbrains.cidr.execution.testing.CidrRerunFailedTestsAction;
import com.jetbrains.cidr.execution.testing.CidrTestCommandLineState;
import com.jetbrains.cidr.execution.testing.CidrTestScope;
import com.jetbrains.cidr.execution.testing.CidrTestScopeElement;
import com.jetbrains.cidr.execution.testing.xctest.OCUnitTestScopeElement;

import java.util.UUID;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AppCodeOCUnitCommandLineState extends CidrTestCommandLineState<AppCodeTestRunConfiguration> {
  /**
   * Drawn once per state, so every call to the getter returns the same identifier and separate
   * runs get their own.
   */
  private final UUID myTestManagerSessionIdentifier = UUID.randomUUID();
  /**
   * Each call builds a fresh empty scope, using the framework's pattern separator for command
   * lines.
   */
  public static final Supplier<CidrTestScope> EMPTY_TEST_SCOPE_PRODUCER = () -> CidrTestScope
    .createEmptyTestScope(OCUnitTestFramework.getInstance().getPatternSeparatorInCommandLine());

  public AppCodeOCUnitCommandLineState(@NotNull AppCodeTestRunConfiguration configuration,
                                       @Nullable CidrTestScope failedTests,
                                       @NotNull ExecutionEnvironment env,
                                       @NotNull Executor executor
  ) {
    super(configuration, configuration.createLauncher(env), env, executor, failedTests, EMPTY_TEST_SCOPE_PRODUCER);
  }

  @NotNull
  @Override
  protected CidrRerunFailedTestsAction doCreateRerunFailedTestsAction(@NotNull SMTRunnerConsoleView consoleView) {
    // Passes this state so the action can work from the run that produced the failures.
    return new AppCodeOCUnitRerunFailedTestsAction(consoleView, this);
  }

  @NotNull
  @Override
  protected CidrTestScopeElement createTestScopeElement(@Nullable String testClass, @Nullable String testMethod) {
    return new OCUnitTestScopeElement(testClass, testMethod);
  }
  @NotNull
  public UUID getTestManagerSessionIdentifier() {
    return myTestManagerSessionIdentifier;
  }
}

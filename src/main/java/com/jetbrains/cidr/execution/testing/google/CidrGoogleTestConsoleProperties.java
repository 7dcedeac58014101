package com.jetbrains.cidr.execution.testing.google;

import com.intellij.execution.Executor;
import com.intellij.execution.testframework.sm.runner.OutputToGeneralTestEventsConverter;
import com.intellij.execution.testframework.sm.runner.SMTRunnerConsoleProperties;
import com.intellij.execution.ui.ExecutionConsole;
import com.jetbrains.cidr.execution.testing.CidrTestRunConfiguration;

import org.jetbrains.annotations.NotNull;

/**
 * Console settings of a Google Test run: its output becomes the test tree through the Google Test converter.
 */
public class CidrGoogleTestConsoleProperties extends SMTRunnerConsoleProperties {
  public CidrGoogleTestConsoleProperties(@NotNull CidrTestRunConfiguration configuration, @NotNull Executor executor) {
    super(configuration, "gtest", executor);
  }

  /**
   * The converter that builds the tree of the given console from the run's output lines alone.
   */
  @NotNull
  public OutputToGeneralTestEventsConverter createTestEventsConverter(@NotNull String testFrameworkName, @NotNull ExecutionConsole console) {
    return new CidrGoogleOutputToGeneralTestEventsConverter(testFrameworkName, this, console, null);
  }
}

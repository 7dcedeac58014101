package com.jetbrains.cidr.execution.testing.unit;

import com.intellij.execution.testframework.sm.runner.ui.SMTRunnerConsoleView;
import com.jetbrains.cidr.execution.testing.AppCodeTestRunConfiguration;
import com.jetbrains.cidr.execution.testing.CidrTestScope;
import com.jetbrains.cidr.execution.testing.xctest.OCRerunFailedTestsAction;

import org.jetbrains.annotations.NotNull;

/**
 * Rerun of the failed OCUnit/XCTest tests of an Xcode test run.
 */
public class AppCodeOCUnitRerunFailedTestsAction extends OCRerunFailedTestsAction {
  public AppCodeOCUnitRerunFailedTestsAction(@NotNull SMTRunnerConsoleView consoleView, @NotNull AppCodeOCUnitCommandLineState state) {
    super(consoleView, state);
  }

  /**
   * The Xcode test configuration run again with the failed tests as its scope.
   */
  public static class AppCodeRerunTestProfile extends CidrReturnTestProfile {
    public AppCodeRerunTestProfile(@NotNull AppCodeTestRunConfiguration configuration, @NotNull CidrTestScope scope) {
      super(configuration, scope);
    }
  }
}

package com.jetbrains.cidr.execution.testing;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.testframework.sm.runner.ui.SMTRunnerConsoleView;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reruns the failed tests of a test run: the run profile it starts runs the configuration again
 * with the failed tests as its scope.
 */
public abstract class CidrRerunFailedTestsAction {
  @NotNull protected final SMTRunnerConsoleView myConsoleView;
  @NotNull protected final CidrTestCommandLineState<?> myCommandLineState;

  protected CidrRerunFailedTestsAction(@NotNull SMTRunnerConsoleView consoleView, @NotNull CidrTestCommandLineState<?> commandLineState) {
    myConsoleView = consoleView;
    myCommandLineState = commandLineState;
  }

  /**
   * A run of the configuration limited to the given tests.
   */
  public static class CidrReturnTestProfile implements RunProfile {
    @NotNull protected final CidrTestRunConfiguration myConfiguration;
    @NotNull protected final CidrTestScope myScope;

    public CidrReturnTestProfile(@NotNull CidrTestRunConfiguration configuration, @NotNull CidrTestScope scope) {
      myConfiguration = configuration;
      myScope = scope;
    }

    @NotNull
    public CidrTestScope getScope() {
      return myScope;
    }

    @Override
    @NotNull
    public String getName() {
      return myConfiguration.getName();
    }

    @Override
    @Nullable
    public Icon getIcon() {
      return myConfiguration.getIcon();
    }

    @Override
    @Nullable
    public RunProfileState getState(@NotNull Executor executor, @NotNull ExecutionEnvironment environment) throws ExecutionException {
      return myConfiguration.createState(environment, executor, myScope);
    }
  }
}

/*
 * Supplies the console for a test run. It hands itself to the command-line state, whose
 * createConsole decides the view. It also carries a stderr flag and exposes the run's test scope
 * pattern.
 */
package com.jetbrains.cidr.execution.testing;

import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.testframework.sm.runner.SMTRunnerConsoleProperties;
import com.intellij.execution.testframework.sm.runner.ui.SMTRunnerConsoleView;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.project.Project;
import com.jetbrains.cidr.execution.BuildDestination;
import com.jetbrains.cidr.execution.OCConsoleBuilder;

import java.io.File;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class OCTestConsoleBuilder extends OCConsoleBuilder {
  private final CidrTestCommandLineState myState;
  /**
   * Defaults to true and changes only through setStdErrExists.
   */
  private boolean myStdErrExists = true;

  public boolean isStdErrExists() {
    return myStdErrExists;
  }

  public void setStdErrExists(boolean exists) {
    myStdErrExists = exists;
  }

  @SuppressWarnings("WeakerAccess")
  @NotNull
  public String getTestScopeAsString() {
    // Read from the state on each call, so it follows the state's current scope.
    return myState.testScope().getAsPattern();
  }

  public OCTestConsoleBuilder(@NotNull Project project,
                              @NotNull CidrTestCommandLineState state,
                              @NotNull Set<File> binariesForStackTraceFilter,
                              @NotNull BuildDestination destination) {
    super(project, binariesForStackTraceFilter, destination);
    myState = state;
  }

  /** A builder with no binaries to resolve stack traces against. */
  public OCTestConsoleBuilder(@NotNull Project project, @NotNull CidrTestCommandLineState state) {
    super(project);
    myState = state;
  }

  @NotNull
  @Override
  protected ConsoleView createConsole() {
    return myState.createConsole(this);
  }

  /**
   * The test console of a run of the configuration type, showing the tests the console properties read.
   */
  @NotNull
  public ConsoleView createConsole(@NotNull ConfigurationType configType, @NotNull SMTRunnerConsoleProperties consoleProperties) {
    // The view is built from the console properties alone.
    return new SMTRunnerConsoleView(consoleProperties);
  }
}

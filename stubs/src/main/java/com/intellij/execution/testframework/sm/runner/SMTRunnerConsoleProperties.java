// Stand-in for the host platform's SMTRunnerConsoleProperties: the console settings of a test run read from service messages.
package com.intellij.execution.testframework.sm.runner;

import com.intellij.execution.Executor;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.testframework.TestConsoleProperties;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SMTRunnerConsoleProperties extends TestConsoleProperties {
  private final RunConfiguration myConfiguration;
  private final Executor myExecutor;

  public SMTRunnerConsoleProperties(@NotNull RunConfiguration config, @NotNull String testFrameworkName, @NotNull Executor executor) {
    super(config.getProject(), testFrameworkName);
    myConfiguration = config;
    myExecutor = executor;
  }

  public @NotNull RunConfiguration getConfiguration() {
    return myConfiguration;
  }

  public @NotNull Executor getExecutor() {
    return myExecutor;
  }

  /** The converter that turns the run's output into the test events of the console's tree: service messages alone unless overridden. */
  public @NotNull OutputToGeneralTestEventsConverter createTestEventsConverter(@NotNull String testFrameworkName,
                                                                               @NotNull com.intellij.execution.ui.ExecutionConsole console) {
    return new OutputToGeneralTestEventsConverter(testFrameworkName, this);
  }

  public @Nullable SMTestLocator getTestLocator() {
    return null;
  }
}

/*
 * Supplies console properties for OCUnit run configurations and swaps in this framework's
 * converter from raw test output to general test events. The constructor only forwards to the base
 * properties.
 */
package com.jetbrains.cidr.execution.testing.unit;

import com.intellij.execution.ExecutionTarget;
import com.intellij.execution.Executor;
import com.intellij.execution.testframework.TestConsoleProperties;
import com.intellij.execution.testframework.sm.runner.OutputToGeneralTestEventsConverter;
import com.jetbrains.cidr.execution.testing.AppCodeTestRunConfiguration;
import com.jetbrains.cidr.execution.testing.xctest.OCUnitConsoleProperties;

import org.jetbrains.annotations.NotNull;

public class AppCodeOCUnitConsoleProperties extends OCUnitConsoleProperties {
  public AppCodeOCUnitConsoleProperties(@NotNull AppCodeTestRunConfiguration config,
                                        @NotNull Executor executor,
                                        @NotNull ExecutionTarget target
  ) {
    super(config, executor, target);
  }

  public OutputToGeneralTestEventsConverter createTestEventsConverter(@NotNull String testFrameworkName,
                                                                      @NotNull TestConsoleProperties consoleProperties) {
    // Passes both this object and the given properties, because the properties argument need not
    // be this instance.
    return new AppCodeOCUnitOutputToGeneralTestEventsConverter(this, testFrameworkName, consoleProperties);
  }
}

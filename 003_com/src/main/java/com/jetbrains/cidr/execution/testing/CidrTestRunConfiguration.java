package com.jetbrains.cidr.execution.testing;

import com.intellij.execution.configurations.RunConfiguration;

import org.jetbrains.annotations.NotNull;

/**
 * A run configuration that runs tests: what to run is kept in its test data.
 */
public interface CidrTestRunConfiguration extends RunConfiguration {
  @NotNull
  CidrTestRunConfigurationData<?> getTestData();
}

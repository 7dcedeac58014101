package com.jetbrains.cidr.execution.testing.unit;

import com.intellij.execution.Executor;
import com.intellij.execution.configurations.CommandLineState;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.project.Project;
import com.jetbrains.cidr.execution.CidrLauncher;
import com.jetbrains.cidr.execution.testing.AppCodeTestRunConfiguration;
import com.jetbrains.cidr.execution.testing.CidrTestRunConfigurationData;
import com.jetbrains.cidr.execution.testing.CidrTestScope;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs the XCTest/Kiwi tests of a unit test target: a whole bundle, a suite, one test or a pattern.
 */
public class AppCodeOCUnitRunConfiguration extends AppCodeTestRunConfiguration {
  /** The hash of the scheme's test list last copied into this configuration; null before any. */
  @Nullable private Integer myXcodeTestsHashCode;

  public AppCodeOCUnitRunConfiguration(@NotNull Project project, @NotNull ConfigurationFactory factory, @NotNull String name) {
    super(project, factory, name, AppCodeOCUnitTestRunConfigurationData.FACTORY);
  }

  @Override
  @NotNull
  public CommandLineState createState(@NotNull ExecutionEnvironment environment, @NotNull Executor executor,
                                      @Nullable CidrTestScope failedTests) {
    return myTestData.createState(environment, executor, failedTests);
  }

  @Override
  @NotNull
  public CidrLauncher createLauncher(@NotNull ExecutionEnvironment environment) {
    return new AppCodeOCUnitLauncher(this);
  }

  @Nullable
  public Integer getXcodeTestsHashCode() {
    return myXcodeTestsHashCode;
  }

  public void setXcodeTestsHashCode(@Nullable Integer xcodeTestsHashCode) {
    myXcodeTestsHashCode = xcodeTestsHashCode;
  }
}

/*
 * Ties a Catch test run configuration to the Catch framework. checkData validates the configured
 * test object against CidrCatchTestFramework. createState builds the command line state through
 * the shared framework path. The console properties name the framework "catch", so the test tree
 * is built from the run's service messages. FACTORY lets a run configuration create this data from
 * itself.
 */
package com.jetbrains.cidr.execution.testing.tcatch;

import com.intellij.execution.ExecutionTarget;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.testframework.sm.runner.SMTRunnerConsoleProperties;
import com.intellij.util.Function;
import com.jetbrains.cidr.execution.CidrCommandLineState;
import com.jetbrains.cidr.execution.testing.CidrTestRunConfiguration;
import com.jetbrains.cidr.execution.testing.CidrTestRunConfigurationData;
import com.jetbrains.cidr.execution.testing.CidrTestScope;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The tests a Catch run configuration runs; a suite or test the framework does not find is reported.
 */
public class CidrCatchTestRunConfigurationData extends CidrTestRunConfigurationData<CidrTestRunConfiguration> {
  /**
   * This is passed where a configuration must build its data; each call makes a new instance bound
   * to the given configuration.
   */
  public static final Function<CidrTestRunConfiguration, CidrTestRunConfigurationData> FACTORY = CidrCatchTestRunConfigurationData::new;

  public CidrCatchTestRunConfigurationData(@NotNull CidrTestRunConfiguration configuration) {
    super(configuration);
  }

  @Override
  public void checkData() throws RuntimeConfigurationException {
    // The check fails with RuntimeConfigurationException when the configured test object does not
    // hold up for the Catch framework.
    checkTestObject(CidrCatchTestFramework.getInstance());
  }

  /**
   * A test console whose tree the run's service messages make (Catch prints them with its TeamCity reporter).
   */
  @Override
  public SMTRunnerConsoleProperties createTestConsoleProperties(@NotNull Executor executor, @NotNull ExecutionTarget target) {
    return new SMTRunnerConsoleProperties(myConfiguration, "catch", executor);
  }

  @Override
  public CidrCommandLineState createState(@NotNull ExecutionEnvironment env, @NotNull Executor executor, @Nullable CidrTestScope failedTests) {
    // failedTests is handed on unchanged, so a rerun of failed tests goes through the same
    // framework state as a normal run.
    return createFrameworkState(env, executor, failedTests, CidrCatchTestFramework.getInstance(), "");
  }
}

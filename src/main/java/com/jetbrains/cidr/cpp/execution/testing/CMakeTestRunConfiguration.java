/*
 * Turns a CMake application run configuration into one that runs tests, by holding test data made
 * by a factory function that is given the configuration itself. getState hands the run to that
 * test data's state. TestLauncher builds the parent's command line and console and then lets that
 * state add its test selection and a test console, so it expects the state to be a
 * CidrTestCommandLineState. Checking, naming, reading and writing call the parent first and then
 * the test data, and clone gives the copy its own test data.
 */
package com.jetbrains.cidr.cpp.execution.testing;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.CommandLineState;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.filters.TextConsoleBuilder;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.project.Project;
import com.intellij.util.Function;
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfiguration;
import com.jetbrains.cidr.cpp.execution.CMakeLauncher;
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment;
import com.jetbrains.cidr.execution.CidrLauncher;
import com.jetbrains.cidr.execution.testing.CidrTestCommandLineState;
import com.jetbrains.cidr.execution.testing.CidrTestRunConfiguration;
import com.jetbrains.cidr.execution.testing.CidrTestRunConfigurationData;
import com.jetbrains.cidr.execution.testing.OCTestConsoleBuilder;
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment;

import java.io.File;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A CMake run configuration that runs the tests of its target: which tests is kept in the test
 * data its framework's factory makes.
 */
public class CMakeTestRunConfiguration extends CMakeAppRunConfiguration implements CidrTestRunConfiguration {
  /**
   * Not final because clone replaces it with data made for the copy.
   */
  @NotNull private CidrTestRunConfigurationData<?> myTestData;

  public CMakeTestRunConfiguration(@NotNull Project project,
                                   @NotNull ConfigurationFactory factory,
                                   @NotNull String name,
                                   @NotNull Function<CidrTestRunConfiguration, CidrTestRunConfigurationData<?>> data) {
    super(project, factory, name);
    // The factory runs after the parent constructor, so it gets a configuration whose parent state
    // exists but whose myTestData is still null during the call.
    myTestData = data.fun(this);
  }

  @Override
  @NotNull
  public CidrTestRunConfigurationData<?> getTestData() {
    return myTestData;
  }

  /** Runs the tests its test data selects. */
  @Override
  public @Nullable RunProfileState getState(@NotNull Executor executor, @NotNull ExecutionEnvironment environment) {
    return myTestData.createState(environment, executor, null);
  }

  @Override
  public @NotNull CidrLauncher createLauncher(@NotNull ExecutionEnvironment environment) {
    // The launcher is bound to this configuration; its command-line and console steps cast the
    // state they get.
    return new TestLauncher(environment, this);
  }

  /**
   * The CMake launcher of the target, the test state adding to its command line what selects the
   * tests, and showing the run in a test console.
   */
  public static class TestLauncher extends CMakeLauncher {
    public TestLauncher(@NotNull ExecutionEnvironment environment, @NotNull CMakeTestRunConfiguration configuration) {
      super(environment, configuration);
    }

    @Override
    protected @NotNull GeneralCommandLine createCommandLine(@NotNull CommandLineState state, @NotNull File runFile,
                                                            @NotNull CPPEnvironment environment, boolean usePty) throws ExecutionException {
      // The parent builds the command line first and the test state then adds to it. A state that
      // is not a CidrTestCommandLineState fails the cast with a ClassCastException.
      GeneralCommandLine commandLine = super.createCommandLine(state, runFile, environment, usePty);
      ((CidrTestCommandLineState<?>)state).prepareCommandLine(commandLine);
      return commandLine;
    }

    @Override
    protected @NotNull TextConsoleBuilder createConsoleBuilder(@NotNull CommandLineState state, @NotNull CidrToolEnvironment environment,
                                                               @Nullable File projectBaseDir) {
      // Same cast precondition as createCommandLine: the state must be a CidrTestCommandLineState.
      return new OCTestConsoleBuilder(getProject(), (CidrTestCommandLineState<?>)state);
    }
  }

  @Override
  @Nullable
  public String suggestedName() {
    // The test data derives the name from the target name, so configurations of one target can be
    // told apart by the tests they select.
    return myTestData.suggestedName(getTargetName());
  }

  @Override
  public void checkConfiguration() throws RuntimeConfigurationException {
    super.checkConfiguration();
    // The parent's checks run first, so its error is the one reported when both would fail.
    myTestData.checkData();
  }

  @Override
  public void readExternal(@NotNull Element element) {
    super.readExternal(element);
    // Parent and test data read the same element, so their attribute and child names must not
    // collide; writeExternal keeps the same order.
    myTestData.readExternal(element);
  }

  @Override
  public void writeExternal(@NotNull Element element) {
    super.writeExternal(element);
    myTestData.writeExternal(element);
  }

  @Override
  public RunConfiguration clone() {
    // The copy's test data is replaced by cloneForConfiguration(result), so it belongs to the copy
    // rather than the original.
    CMakeTestRunConfiguration result = (CMakeTestRunConfiguration)super.clone();
    result.myTestData = myTestData.cloneForConfiguration(result);
    return result;
  }

  /** The factory of a CMake test configuration type: its configurations keep the test data the data factory makes. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static @NotNull ConfigurationFactory createFactory(@NotNull ConfigurationType type,
                                                            @NotNull Function<CidrTestRunConfiguration, CidrTestRunConfigurationData> data) {
    // Each template gets an empty name and test data from the data factory. The raw Function cast
    // bridges the raw CidrTestRunConfigurationData to the constructor's wildcard type without a
    // run-time check.
    return new ConfigurationFactory(type) {
      @Override
      public @NotNull RunConfiguration createTemplateConfiguration(@NotNull Project project) {
        return new CMakeTestRunConfiguration(project, this, "", (Function)data);
      }
    };
  }
}

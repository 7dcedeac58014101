package com.jetbrains.cidr.cpp.execution.testing;

import com.intellij.execution.Executor;
import com.intellij.execution.configurations.CommandLineState;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.project.Project;
import com.intellij.util.Function;
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfiguration;
import com.jetbrains.cidr.execution.testing.CidrTestRunConfiguration;
import com.jetbrains.cidr.execution.testing.CidrTestRunConfigurationData;
import com.jetbrains.cidr.execution.testing.CidrTestScope;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A CMake run configuration that runs the tests of its target: which tests is kept in the test
 * data its framework's factory makes.
 */
public class CMakeTestRunConfiguration extends CMakeAppRunConfiguration implements CidrTestRunConfiguration {
  @NotNull private CidrTestRunConfigurationData<?> myTestData;

  public CMakeTestRunConfiguration(@NotNull Project project,
                                   @NotNull ConfigurationFactory factory,
                                   @NotNull String name,
                                   @NotNull Function<CidrTestRunConfiguration, CidrTestRunConfigurationData<?>> data) {
    super(project, factory, name);
    myTestData = data.fun(this);
  }

  @Override
  @NotNull
  public CidrTestRunConfigurationData<?> getTestData() {
    return myTestData;
  }

  /**
   * No state: like the CMake application configuration it extends, it has no launcher that runs
   * the built target.
   */
  @Override
  @Nullable
  public CommandLineState createState(@NotNull ExecutionEnvironment environment, @NotNull Executor executor,
                                      @Nullable CidrTestScope failedTests) {
    return null;
  }

  @Override
  @Nullable
  public String suggestedName() {
    return myTestData.suggestedName(getTargetName());
  }

  @Override
  public void checkConfiguration() throws RuntimeConfigurationException {
    super.checkConfiguration();
    myTestData.checkData();
  }

  @Override
  public void readExternal(@NotNull Element element) {
    super.readExternal(element);
    myTestData.readExternal(element);
  }

  @Override
  public void writeExternal(@NotNull Element element) {
    super.writeExternal(element);
    myTestData.writeExternal(element);
  }

  @Override
  public RunConfiguration clone() {
    CMakeTestRunConfiguration result = (CMakeTestRunConfiguration)super.clone();
    result.myTestData = myTestData.cloneForConfiguration(result);
    return result;
  }

  /** The factory of a CMake test configuration type: its configurations keep plain test data. */
  public static @NotNull ConfigurationFactory createFactory(@NotNull ConfigurationType type) {
    return new ConfigurationFactory(type) {
      @Override
      public @NotNull RunConfiguration createTemplateConfiguration(@NotNull Project project) {
        return new CMakeTestRunConfiguration(project, this, "", configuration -> new CidrTestRunConfigurationData<>(configuration) {});
      }
    };
  }
}

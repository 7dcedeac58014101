package com.jetbrains.cidr.cpp.execution.testing.ctest;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationTypeBase;
import com.intellij.execution.configurations.ConfigurationTypeUtil;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NotNullLazyValue;
import com.jetbrains.cidr.cpp.execution.testing.CMakeTestRunConfiguration;
import com.jetbrains.cidr.execution.testing.CidrTestRunConfiguration;
import com.jetbrains.cidr.execution.testing.CidrTestRunConfigurationData;
import icons.CidrCTestIcons;

import org.jetbrains.annotations.NotNull;

/**
 * The run configuration type of CTest tests: each configuration runs the tests CTest lists for the
 * CMake build, all of them or those its test data names.
 */
public class CTestAppRunConfigurationType extends ConfigurationTypeBase {
  public static final String ID = "CTestRunConfiguration";

  private final ConfigurationFactory myFactory;

  public CTestAppRunConfigurationType() {
    super(ID, CidrCTestBundle.message("ctest.run.configuration.type.name"),
          CidrCTestBundle.message("ctest.run.configuration.type.description"),
          NotNullLazyValue.createValue(() -> CidrCTestIcons.CTest));
    myFactory = new ConfigurationFactory(this) {
      @Override
      public @NotNull RunConfiguration createTemplateConfiguration(@NotNull Project project) {
        return new CMakeTestRunConfiguration(project, this, "", CTestAppRunConfigurationType::createTestData);
      }
    };
    addFactory(myFactory);
  }

  private static CidrTestRunConfigurationData<?> createTestData(@NotNull CidrTestRunConfiguration configuration) {
    return new CidrTestRunConfigurationData<>(configuration) {};
  }

  @NotNull
  public ConfigurationFactory getFactory() {
    return myFactory;
  }

  @NotNull
  public static CTestAppRunConfigurationType getInstance() {
    return ConfigurationTypeUtil.findConfigurationType(CTestAppRunConfigurationType.class);
  }
}

package com.jetbrains.cidr.cpp.execution.testing.ctest;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationTypeBase;
import com.intellij.execution.configurations.ConfigurationTypeUtil;
import com.intellij.openapi.util.NotNullLazyValue;
import com.jetbrains.cidr.cpp.execution.testing.CMakeTestRunConfiguration;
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
    myFactory = CMakeTestRunConfiguration.createFactory(this, CidrCTestRunConfigurationData::new);
    addFactory(myFactory);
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

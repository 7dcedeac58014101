/*
 * Registers the Catch test run configuration type for CMake projects, with a name and description
 * from CTestingBundle and a lazily created icon. Its single factory comes from
 * CMakeTestRunConfiguration.createFactory combined with the Catch test data factory, and
 * getFactory hands out that same instance. getInstance returns the type the platform has
 * registered.
 */
package com.jetbrains.cidr.cpp.execution.testing.tcatch;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationTypeBase;
import com.intellij.execution.configurations.ConfigurationTypeUtil;
import com.intellij.openapi.util.NotNullLazyValue;
import com.jetbrains.cidr.cpp.execution.testing.CMakeTestRunConfiguration;
import com.jetbrains.cidr.execution.testing.CTestingBundle;
import com.jetbrains.cidr.execution.testing.tcatch.CidrCatchTestRunConfigurationData;
import icons.CidrCatchIcons;

import org.jetbrains.annotations.NotNull;

/**
 * The run configuration type of Catch tests in CMake projects: each configuration builds a CMake
 * target and runs the Catch suites, test or pattern its test data names.
 */
public class CMakeCatchTestRunConfigurationType extends ConfigurationTypeBase {
  /**
   * Saved run configurations refer to their type by this id.
   */
  public static final String ID = "CMakeCatchTestRunConfiguration";

  private final ConfigurationFactory myFactory;

  public CMakeCatchTestRunConfigurationType() {
    super(ID, CTestingBundle.message("catch.run.configuration.type.name"),
          CTestingBundle.message("catch.run.configuration.type.description"),
          NotNullLazyValue.createValue(() -> CidrCatchIcons.CatchTest));
    // The factory is built once, kept for getFactory and registered as the type's only factory.
    myFactory = CMakeTestRunConfiguration.createFactory(this, CidrCatchTestRunConfigurationData.FACTORY);
    addFactory(myFactory);
  }

  @NotNull
  public ConfigurationFactory getFactory() {
    return myFactory;
  }

  @NotNull
  public static CMakeCatchTestRunConfigurationType getInstance() {
    // Looks up the registered instance instead of creating a new type.
    return ConfigurationTypeUtil.findConfigurationType(CMakeCatchTestRunConfigurationType.class);
  }
}

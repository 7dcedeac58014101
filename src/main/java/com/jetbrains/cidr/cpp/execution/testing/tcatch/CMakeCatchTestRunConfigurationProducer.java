/*
 * Produces run configurations for Catch tests in CMake targets. The constructor gives the generic
 * scope-element producer the shared CMake target binder and the registered Catch framework
 * instance, and this class adds only the configuration factory.
 */
package com.jetbrains.cidr.cpp.execution.testing.tcatch;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.jetbrains.cidr.cpp.cmake.model.CMakeConfiguration;
import com.jetbrains.cidr.cpp.cmake.model.CMakeTarget;
import com.jetbrains.cidr.cpp.execution.CMakeTargetRunConfigurationBinder;
import com.jetbrains.cidr.cpp.execution.testing.CMakeTestRunConfiguration;
import com.jetbrains.cidr.execution.testing.CidrTestScopeElement;
import com.jetbrains.cidr.execution.testing.CidrTestWithScopeElementsRunConfigurationProducer;
import com.jetbrains.cidr.execution.testing.tcatch.CidrCatchTestFramework;
import com.jetbrains.cidr.lang.OCTestFramework;

import org.jetbrains.annotations.NotNull;

public final class CMakeCatchTestRunConfigurationProducer extends CidrTestWithScopeElementsRunConfigurationProducer<CMakeConfiguration, CMakeTarget, CMakeTestRunConfiguration, CidrTestScopeElement> {
  public CMakeCatchTestRunConfigurationProducer() {
    super(CMakeTargetRunConfigurationBinder.INSTANCE, OCTestFramework.getInstance(CidrCatchTestFramework.class));
  }

  @Override
  @NotNull
  public ConfigurationFactory getConfigurationFactory() {
    // This is the same type singleton that the Catch framework detector reports, so the
    // configurations made here match the detected tests.
    return CMakeCatchTestRunConfigurationType.getInstance().getFactory();
  }
}

/*
 * Produces AppCode unit-test run configurations from test elements in the code. It links targets
 * to configurations through the shared AppCode binder and the test framework checker it is given.
 * Only targets that the unit-test configuration type accepts are treated as test targets.
 */
package com.jetbrains.cidr.execution.testing;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.jetbrains.cidr.execution.AppCodeTargetRunConfigurationBinder;
import com.jetbrains.cidr.execution.testing.unit.AppCodeOCUnitRunConfigurationType;
import com.jetbrains.cidr.execution.testing.xctest.OCUnitTestObject;
import com.jetbrains.cidr.xcode.model.AppCodeBuildConfiguration;
import com.jetbrains.cidr.xcode.model.AppCodeBuildTarget;

import org.jetbrains.annotations.NotNull;

public abstract class OCAbstractRunConfigurationProducer extends CidrTestWithScopeElementsRunConfigurationProducer<AppCodeBuildConfiguration, AppCodeBuildTarget<?>, AppCodeTestRunConfigurationEx, OCUnitTestObject> {
  public OCAbstractRunConfigurationProducer(final CidrTestWithScopeElementsFramework<OCUnitTestObject> checker) {
    super(AppCodeTargetRunConfigurationBinder.INSTANCE, checker);
  }

  @NotNull
  public ConfigurationFactory getConfigurationFactory() {
    // New configurations always come from the unit-test configuration type's single factory.
    return AppCodeOCUnitRunConfigurationType.getInstance().getFactory();
  }

  @Override
  protected boolean isTestTarget(@NotNull AppCodeBuildTarget<?> target) {
    // The wrapped target is checked, not the build-target wrapper itself.
    return AppCodeOCUnitRunConfigurationType.isUnitTestTarget(target.getTarget());
  }
}

/*
 * Produces Boost test run configurations for AppCode build targets. The generic scope-element
 * producer holds the matching logic. This subclass supplies the AppCode target binder, the Boost
 * test framework and the factory of the Boost configuration type.
 */
package com.jetbrains.cidr.execution.testing.boost;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.jetbrains.cidr.execution.AppCodeTargetRunConfigurationBinder;
import com.jetbrains.cidr.execution.testing.AppCodeTestRunConfigurationEx;
import com.jetbrains.cidr.execution.testing.CidrTestScopeElement;
import com.jetbrains.cidr.execution.testing.CidrTestWithScopeElementsRunConfigurationProducer;
import com.jetbrains.cidr.xcode.model.AppCodeBuildConfiguration;
import com.jetbrains.cidr.xcode.model.AppCodeBuildTarget;

import org.jetbrains.annotations.NotNull;

public class AppCodeBoostTestRunConfigurationProducer
  extends CidrTestWithScopeElementsRunConfigurationProducer<AppCodeBuildConfiguration, AppCodeBuildTarget<?>, AppCodeTestRunConfigurationEx, CidrTestScopeElement> {
  public AppCodeBoostTestRunConfigurationProducer() {
    // The framework restricts this producer to test elements recognised by the Boost
    // framework.
    super(AppCodeTargetRunConfigurationBinder.INSTANCE, CidrBoostTestFramework.getInstance());
  }

  @NotNull
  @Override
  public ConfigurationFactory getConfigurationFactory() {
    // Every configuration this producer creates comes from the registered Boost type's factory, so
    // it is built by that type's createRunConfiguration.
    ConfigurationFactory factory = AppCodeBoostTestRunConfigurationType.getInstance().getFactory();
    return factory;
  }
}

/*
 * Supplies Catch test run configurations for Xcode build targets. The constructor passes the Xcode
 * target binder and the Catch framework singleton to the scope-element producer base class.
 * getConfigurationFactory then returns the factory of the registered Catch test configuration
 * type.
 */
package com.jetbrains.cidr.execution.testing.tcatch;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.jetbrains.cidr.execution.AppCodeTargetRunConfigurationBinder;
import com.jetbrains.cidr.execution.testing.AppCodeTestRunConfigurationEx;
import com.jetbrains.cidr.execution.testing.CidrTestScopeElement;
import com.jetbrains.cidr.execution.testing.CidrTestWithScopeElementsRunConfigurationProducer;
import com.jetbrains.cidr.xcode.model.AppCodeBuildConfiguration;
import com.jetbrains.cidr.xcode.model.AppCodeBuildTarget;

import org.jetbrains.annotations.NotNull;

/**
 * Produces Catch test run configurations for Xcode targets, pairing the Xcode-target binder with
 * the Catch test framework.
 */
public final class AppCodeCatchTestRunConfigurationProducer extends CidrTestWithScopeElementsRunConfigurationProducer<AppCodeBuildConfiguration, AppCodeBuildTarget<?>, AppCodeTestRunConfigurationEx, CidrTestScopeElement> {
  public AppCodeCatchTestRunConfigurationProducer() {
    // Both arguments are shared singleton instances handed straight to the base constructor.
    super(AppCodeTargetRunConfigurationBinder.INSTANCE, CidrCatchTestFramework.getInstance());
  }

  @NotNull
  @Override
  public ConfigurationFactory getConfigurationFactory() {
    ConfigurationFactory factory = AppCodeCatchTestRunConfigurationType.getInstance().getFactory();
    // A null factory would break the @NotNull return contract, so it fails at once with an
    // IllegalStateException instead of returning null.
    if (factory == null) {
      $$$reportNull$$$0(0);
    }

    return factory;
  }

  /**
   * The index is ignored because there is only one check; the message always names this class and
   * getConfigurationFactory.
   */
  private static void $$$reportNull$$$0(int index) {
    String format = "@NotNull method %s.%s must not return null";
    throw new IllegalStateException(String.format(format, "com/jetbrains/cidr/execution/testing/tcatch/AppCodeCatchTestRunConfigurationProducer", "getConfigurationFactory"));
  }
}

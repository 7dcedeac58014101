/*
 * Produces Google Test run configurations for Xcode targets and build configurations by wiring the
 * generic scope-element test producer to the AppCode target binder and the Google Test framework
 * class. Its factory comes from the registered Google Test configuration type, so the
 * configurations it creates belong to that type.
 */
package com.jetbrains.cidr.execution.testing.google;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.jetbrains.cidr.execution.AppCodeTargetRunConfigurationBinder;
import com.jetbrains.cidr.execution.testing.AppCodeTestRunConfigurationEx;
import com.jetbrains.cidr.execution.testing.CidrTestScopeElement;
import com.jetbrains.cidr.execution.testing.CidrTestWithScopeElementsRunConfigurationProducer;
import com.jetbrains.cidr.xcode.model.PBXTarget;
import com.jetbrains.cidr.xcode.model.XCBuildConfiguration;

import org.jetbrains.annotations.NotNull;

public class AppCodeGoogleTestRunConfigurationProducer extends CidrTestWithScopeElementsRunConfigurationProducer<XCBuildConfiguration, PBXTarget, AppCodeTestRunConfigurationEx, CidrTestScopeElement, CidrGoogleTestFramework> {
  public AppCodeGoogleTestRunConfigurationProducer() {
    // The binder and framework class go to the superclass, which does the producing; this subclass
    // adds only the factory.
    super(AppCodeTargetRunConfigurationBinder.INSTANCE, CidrGoogleTestFramework.class);
  }

  @NotNull
  @Override
  public ConfigurationFactory getConfigurationFactory() {
    // The factory is looked up through getInstance on every call rather than cached in a field.
    final ConfigurationFactory factory = AppCodeGoogleTestRunConfigurationType.getInstance().getFactory();
    return factory;
  }
}

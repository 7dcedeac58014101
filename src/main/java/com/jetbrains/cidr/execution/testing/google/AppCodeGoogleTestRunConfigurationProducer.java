/*
 * Creates Google Test run configurations for AppCode build targets by passing an AppCode target
 * binder and the Google Test framework instance to the generic scope-element test producer.
 * getConfigurationFactory fetches the factory from the registered Google Test run configuration
 * type. If that factory is null, it calls a helper that formats the class path and method name
 * into a message and throws IllegalStateException.
 */
package com.jetbrains.cidr.execution.testing.google;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.jetbrains.cidr.execution.AppCodeTargetRunConfigurationBinder;
import com.jetbrains.cidr.execution.testing.AppCodeTestRunConfigurationEx;
import com.jetbrains.cidr.execution.testing.CidrTestScopeElement;
import com.jetbrains.cidr.execution.testing.CidrTestWithScopeElementsRunConfigurationProducer;
import com.jetbrains.cidr.lang.OCTestFramework;
import com.jetbrains.cidr.xcode.model.AppCodeBuildConfiguration;
import com.jetbrains.cidr.xcode.model.AppCodeBuildTarget;

import org.jetbrains.annotations.NotNull;

public class AppCodeGoogleTestRunConfigurationProducer extends CidrTestWithScopeElementsRunConfigurationProducer<AppCodeBuildConfiguration, AppCodeBuildTarget<?>, AppCodeTestRunConfigurationEx, CidrTestScopeElement> {
  public AppCodeGoogleTestRunConfigurationProducer() {
    // The binder ties configurations to AppCode targets, and the framework is looked up by its
    // class, so this producer works only with Google Test.
    super(AppCodeTargetRunConfigurationBinder.INSTANCE, OCTestFramework.getInstance(CidrGoogleTestFramework.class));
  }


  @NotNull
  public ConfigurationFactory getConfigurationFactory() {
    ConfigurationFactory factory = AppCodeGoogleTestRunConfigurationType.getInstance().getFactory();
    // A null factory is treated as an error rather than returned, so callers relying on the
    // @NotNull contract never receive null.
    if (factory == null) {
      $$$reportNull$$$0(0);
    }

    return factory;
  }

  @SuppressWarnings("ALL")
  private static void $$$reportNull$$$0(int paramInt) {
    String str1;
    // Every switch here has only a default branch, so any code yields the same message naming this
    // class and getConfigurationFactory.
    switch (paramInt) {
      default:
        str1 = "@NotNull method %s.%s must not return null";
    }

    Object[] arrayOfObject;
    switch (paramInt) {
      default:
        arrayOfObject = new Object[2];
    }

    switch (paramInt) {
      default:
        arrayOfObject[0] =
          "com/jetbrains/cidr/execution/testing/google/AppCodeGoogleTestRunConfigurationProducer";
    }

    switch (paramInt) {
      default:
        arrayOfObject[1] = "getConfigurationFactory";
    }

    String str2 = String.format(str1, arrayOfObject);

    switch (paramInt) {
      default:
        // IllegalStateException marks a bad return value rather than a bad caller argument.
        throw new IllegalStateException(str2);
    }
  }
}

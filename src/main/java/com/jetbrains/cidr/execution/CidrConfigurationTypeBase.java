package com.jetbrains.cidr.execution;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;
import org.jetbrains.annotations.NotNull;

/**
 * A run configuration type of C/C++ projects that makes its configurations through a single factory.
 */
public abstract class CidrConfigurationTypeBase implements ConfigurationType {
  public abstract @NotNull ConfigurationFactory getFactory();

  @Override
  public ConfigurationFactory[] getConfigurationFactories() {
    return new ConfigurationFactory[]{getFactory()};
  }
}

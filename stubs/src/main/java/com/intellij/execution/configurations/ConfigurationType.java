// Stand-in for the host platform's ConfigurationType: a kind of run configuration, with its factories.
package com.intellij.execution.configurations;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public interface ConfigurationType {
  @NotNull String getDisplayName();

  String getConfigurationTypeDescription();

  Icon getIcon();

  @NotNull String getId();

  ConfigurationFactory[] getConfigurationFactories();

  default @Nullable String getHelpTopic() {
    return null;
  }

  /** The tag the configurations of this type are stored under; the id unless the type names another. */
  default @NotNull String getTag() {
    return getId();
  }

  com.intellij.openapi.extensions.ExtensionPointName<ConfigurationType> CONFIGURATION_TYPE_EP =
    com.intellij.openapi.extensions.ExtensionPointName.create("com.intellij.configurationType");
}

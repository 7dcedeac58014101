// Stand-in for the host platform's ConfigurationTypeUtil: finds the registered run configuration type of a class.
package com.intellij.execution.configurations;

import com.intellij.openapi.extensions.ExtensionPointName;
import org.jetbrains.annotations.NotNull;

public final class ConfigurationTypeUtil {
  private static final ExtensionPointName<ConfigurationType> CONFIGURATION_TYPE_EP = ExtensionPointName.create("com.intellij.configurationType");

  private ConfigurationTypeUtil() {
  }

  /** The registered type with that id, or null. */
  public static @org.jetbrains.annotations.Nullable ConfigurationType findConfigurationType(@NotNull String id) {
    for (ConfigurationType type : CONFIGURATION_TYPE_EP.getExtensionList()) {
      if (type.getId().equals(id)) return type;
    }
    return null;
  }

  public static <T extends ConfigurationType> @NotNull T findConfigurationType(@NotNull Class<T> configurationTypeClass) {
    for (ConfigurationType type : CONFIGURATION_TYPE_EP.getExtensionList()) {
      if (configurationTypeClass.isInstance(type)) {
        return configurationTypeClass.cast(type);
      }
    }
    throw new IllegalStateException("Configuration type " + configurationTypeClass.getName() + " is not registered");
  }
}

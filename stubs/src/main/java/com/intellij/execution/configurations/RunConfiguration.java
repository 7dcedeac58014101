// Stand-in for the host platform's RunConfiguration.
package com.intellij.execution.configurations;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolder;
import org.jetbrains.annotations.NotNull;

public interface RunConfiguration extends RunProfile, UserDataHolder, Cloneable {
  @NotNull Project getProject();

  void setName(String name);

  /** A copy of the configuration with the same settings. */
  RunConfiguration clone() throws CloneNotSupportedException;

  /** The editor of the configuration's settings; none unless the configuration has one. */
  default com.intellij.openapi.options.SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
    return null;
  }

  /** Reports what keeps the configuration from running; nothing unless the configuration checks something. */
  default void checkConfiguration() throws RuntimeConfigurationException {
  }

  /** Reads the settings the project keeps for the configuration; none unless it has settings. */
  default void readExternal(@NotNull org.jdom.Element element) {
  }

  default void writeExternal(@NotNull org.jdom.Element element) {
  }

  /** The type of the configuration; none unless the configuration knows its factory. */
  default @org.jetbrains.annotations.Nullable ConfigurationType getType() {
    return null;
  }
}

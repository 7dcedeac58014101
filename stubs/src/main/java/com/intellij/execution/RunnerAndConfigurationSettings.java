// Stand-in for the host platform's RunnerAndConfigurationSettings: a run configuration as the run manager keeps it.
package com.intellij.execution;

import com.intellij.execution.configurations.RunConfiguration;
import org.jetbrains.annotations.NotNull;

public interface RunnerAndConfigurationSettings {
  @NotNull RunConfiguration getConfiguration();

  @NotNull String getName();

  /** The type of the configuration; not known here unless the settings say. */
  default @org.jetbrains.annotations.Nullable com.intellij.execution.configurations.ConfigurationType getType() {
    return null;
  }

  /** The factory that made the configuration; its type's first factory unless the settings say. */
  default com.intellij.execution.configurations.ConfigurationFactory getFactory() {
    com.intellij.execution.configurations.ConfigurationType type = getType();
    return type == null || type.getConfigurationFactories().length == 0 ? null : type.getConfigurationFactories()[0];
  }

  /** An id unique among the settings: the type and the name. */
  default @NotNull String getUniqueID() {
    com.intellij.execution.configurations.ConfigurationType type = getType();
    return (type != null ? type.getId() + "." : "") + getName();
  }

  default void setName(@NotNull String name) {
    getConfiguration().setName(name);
  }

  /** Whether the settings were made for one run only; stored settings here. */
  default boolean isTemporary() {
    return false;
  }

  /** Settings that keep no state of their own stay stored ones. */
  default void setTemporary(boolean temporary) {
  }

  /** Whether the settings are shared with the project (stored in the project folder); not shared here. */
  default boolean isShared() {
    return false;
  }

  default void storeInDotIdeaFolder() {
  }

  default void storeInLocalWorkspace() {
  }
}

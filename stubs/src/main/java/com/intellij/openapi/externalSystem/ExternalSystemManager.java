// Stand-in for the host platform's ExternalSystemManager: the entry point of one external build system integration.
package com.intellij.openapi.externalSystem;

import com.intellij.openapi.externalSystem.model.ProjectSystemId;
import org.jetbrains.annotations.NotNull;

public interface ExternalSystemManager<
  ProjectSettings extends com.intellij.openapi.externalSystem.settings.ExternalProjectSettings,
  SettingsListener extends com.intellij.openapi.externalSystem.settings.ExternalSystemSettingsListener<ProjectSettings>,
  Settings extends com.intellij.openapi.externalSystem.settings.AbstractExternalSystemSettings<Settings, ProjectSettings, SettingsListener>,
  LocalSettings extends com.intellij.openapi.externalSystem.settings.AbstractExternalSystemLocalSettings<?>,
  ExecutionSettings extends com.intellij.openapi.externalSystem.model.settings.ExternalSystemExecutionSettings> {
  com.intellij.openapi.extensions.ExtensionPointName<ExternalSystemManager<?, ?, ?, ?, ?>> EP_NAME =
    com.intellij.openapi.extensions.ExtensionPointName.create("com.intellij.externalSystemManager");

  @NotNull ProjectSystemId getSystemId();

  /** The project-level settings of this external system (its linked projects). */
  @NotNull com.intellij.util.Function<com.intellij.openapi.project.Project, Settings> getSettingsProvider();

  /**
   * The defaults from here down have no platform counterpart, where each method is abstract:
   * providers give null for every input, and the rest return null or do nothing.
   */
  default @NotNull com.intellij.util.Function<com.intellij.openapi.project.Project, LocalSettings> getLocalSettingsProvider() {
    return project -> null;
  }

  default @NotNull com.intellij.util.Function<com.intellij.openapi.util.Pair<com.intellij.openapi.project.Project, String>, ExecutionSettings> getExecutionSettingsProvider() {
    return pair -> null;
  }

  default @org.jetbrains.annotations.Nullable Class<?> getProjectResolverClass() {
    return null;
  }

  default @org.jetbrains.annotations.Nullable Class<?> getTaskManagerClass() {
    return null;
  }

  default @org.jetbrains.annotations.Nullable com.intellij.openapi.fileChooser.FileChooserDescriptor getExternalProjectDescriptor() {
    return null;
  }

  default void enhanceRemoteProcessing(@NotNull com.intellij.execution.configurations.SimpleJavaParameters parameters) {
  }
}

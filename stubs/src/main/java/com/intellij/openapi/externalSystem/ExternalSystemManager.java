// Stand-in for the host platform's ExternalSystemManager: the entry point of one external build system integration.
package com.intellij.openapi.externalSystem;

import com.intellij.openapi.externalSystem.model.ProjectSystemId;
import org.jetbrains.annotations.NotNull;

public interface ExternalSystemManager {
  @NotNull ProjectSystemId getSystemId();

  /** The project-level settings of this external system (its linked projects). */
  @NotNull com.intellij.util.Function<com.intellij.openapi.project.Project,
    ? extends com.intellij.openapi.externalSystem.settings.AbstractExternalSystemSettings<?, ?, ?>> getSettingsProvider();
}

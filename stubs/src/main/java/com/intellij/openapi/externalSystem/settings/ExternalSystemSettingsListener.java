// Stand-in for the host platform's ExternalSystemSettingsListener: changes of the linked external projects.
package com.intellij.openapi.externalSystem.settings;

import org.jetbrains.annotations.NotNull;

import java.util.Collection;
import java.util.Set;

public interface ExternalSystemSettingsListener<S extends ExternalProjectSettings> {
  default void onProjectRenamed(@NotNull String oldName, @NotNull String newName) {
  }

  default void onProjectsLinked(@NotNull Collection<S> settings) {
  }

  default void onProjectsUnlinked(@NotNull Set<String> linkedProjectPaths) {
  }

  default void onUseAutoImportChange(boolean currentValue, @NotNull String linkedProjectPath) {
  }

  default void onBulkChangeStart() {
  }

  default void onBulkChangeEnd() {
  }
}

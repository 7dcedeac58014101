// Stand-in for the host platform's ExternalSystemUtil: starts the refresh (re-import) of an external project. The
// import machinery is not here, so nothing is started.
package com.intellij.openapi.externalSystem.util;

import com.intellij.openapi.externalSystem.importing.ImportSpecBuilder;
import org.jetbrains.annotations.NotNull;

public final class ExternalSystemUtil {
  private ExternalSystemUtil() {
  }

  public static void refreshProject(@NotNull String externalProjectPath, @NotNull ImportSpecBuilder importSpec) {
  }

  public static void refreshProject(@NotNull String externalProjectPath, @NotNull com.intellij.openapi.externalSystem.importing.ImportSpec importSpec) {
  }

  /** Links the project and imports it; the import machinery is not here, so nothing is started and the callback is not called. */
  public static void linkExternalProject(@NotNull com.intellij.openapi.externalSystem.model.ProjectSystemId externalSystemId,
                                         @NotNull com.intellij.openapi.externalSystem.settings.ExternalProjectSettings projectSettings,
                                         @NotNull com.intellij.openapi.project.Project project,
                                         @org.jetbrains.annotations.Nullable com.intellij.util.Consumer<? super Boolean> importResultCallback,
                                         boolean isPreviewMode,
                                         @NotNull com.intellij.openapi.externalSystem.service.execution.ProgressExecutionMode progressExecutionMode) {
  }
}

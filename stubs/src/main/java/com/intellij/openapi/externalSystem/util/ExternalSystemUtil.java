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

  /** No dialog can be shown here: opening the project the user asked for goes ahead with its import. */
  public static @NotNull com.intellij.ide.impl.OpenUntrustedProjectChoice confirmOpeningUntrustedProject(
    @NotNull com.intellij.openapi.vfs.VirtualFile file, com.intellij.openapi.externalSystem.model.ProjectSystemId @NotNull [] systemIds) {
    return com.intellij.ide.impl.OpenUntrustedProjectChoice.IMPORT;
  }

  /** Whether the project may be loaded in full: a trusted project may; the others are asked, and no dialog can be shown here. */
  public static boolean confirmLoadingUntrustedProject(@NotNull com.intellij.openapi.project.Project project,
                                                       @NotNull java.util.function.Supplier<Boolean> isUnsure,
                                                       @NotNull com.intellij.openapi.externalSystem.model.ProjectSystemId systemId) {
    return com.intellij.ide.impl.TrustedProjects.isTrusted(project);
  }

  /** Whether the project may be loaded in full by these systems: a trusted project may; no dialog can be shown here for the others. */
  public static boolean confirmLoadingUntrustedProject(@NotNull com.intellij.openapi.project.Project project,
                                                       com.intellij.openapi.externalSystem.model.ProjectSystemId @NotNull [] systemIds) {
    return com.intellij.ide.impl.TrustedProjects.isTrusted(project);
  }
}

// Stand-in for the host platform's ExternalSystemUtil: links external projects and refreshes (re-imports) them with the
// project resolver of their system, in the calling thread (ExternalSystemResolveProjectTask).
package com.intellij.openapi.externalSystem.util;

import com.intellij.openapi.externalSystem.importing.ImportSpecBuilder;
import org.jetbrains.annotations.NotNull;

public final class ExternalSystemUtil {
  private ExternalSystemUtil() {
  }

  public static void refreshProject(@NotNull String externalProjectPath, @NotNull ImportSpecBuilder importSpec) {
    com.intellij.openapi.externalSystem.service.project.ExternalProjectRefreshCallback callback = importSpec.getCallback();
    try {
      com.intellij.openapi.externalSystem.model.DataNode<com.intellij.openapi.externalSystem.model.project.ProjectData> data =
        new com.intellij.openapi.externalSystem.service.internal.ExternalSystemResolveProjectTask(
          importSpec.getExternalSystemId(), importSpec.getProject(), externalProjectPath, importSpec.build().getProjectResolverPolicy()).execute();
      if (callback != null) callback.onSuccess(data);
    }
    catch (Exception e) {
      // The failed resolve is told to the task's listeners and the callback; the caller goes on.
      if (callback != null) callback.onFailure(String.valueOf(e.getMessage()), null);
      else com.intellij.openapi.diagnostic.Logger.getInstance(ExternalSystemUtil.class).warn("Refresh of " + externalProjectPath + " failed", e);
    }
  }

  public static void refreshProject(@NotNull String externalProjectPath, @NotNull com.intellij.openapi.externalSystem.importing.ImportSpec importSpec) {
    new com.intellij.openapi.externalSystem.service.internal.ExternalSystemResolveProjectTask(
      importSpec.getExternalSystemId(), importSpec.getProject(), externalProjectPath, importSpec.getProjectResolverPolicy()).execute();
  }

  /** Links the project (unless it is linked already) and imports it; the callback is told whether the import went through. */
  public static void linkExternalProject(@NotNull com.intellij.openapi.externalSystem.model.ProjectSystemId externalSystemId,
                                         @NotNull com.intellij.openapi.externalSystem.settings.ExternalProjectSettings projectSettings,
                                         @NotNull com.intellij.openapi.project.Project project,
                                         @org.jetbrains.annotations.Nullable com.intellij.util.Consumer<? super Boolean> importResultCallback,
                                         boolean isPreviewMode,
                                         @NotNull com.intellij.openapi.externalSystem.service.execution.ProgressExecutionMode progressExecutionMode) {
    @SuppressWarnings("rawtypes") com.intellij.openapi.externalSystem.settings.AbstractExternalSystemSettings settings =
      ExternalSystemApiUtil.getSettings(project, externalSystemId);
    String path = projectSettings.getExternalProjectPath();
    if (settings.getLinkedProjectSettings(path) == null) {
      //noinspection unchecked
      settings.linkProject(projectSettings);
    }
    boolean success;
    try {
      resolveAndImport(project, externalSystemId, path);
      success = true;
    }
    catch (Exception e) {
      com.intellij.openapi.diagnostic.Logger.getInstance(ExternalSystemUtil.class).warn("Import of " + path + " failed", e);
      success = false;
    }
    if (importResultCallback != null) importResultCallback.consume(success);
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

  /** Resolves the linked project at the path with its system's project resolver and imports the result. */
  public static @org.jetbrains.annotations.Nullable com.intellij.openapi.externalSystem.model.DataNode<com.intellij.openapi.externalSystem.model.project.ProjectData> resolveAndImport(
    @NotNull com.intellij.openapi.project.Project project, @NotNull com.intellij.openapi.externalSystem.model.ProjectSystemId externalSystemId,
    @NotNull String externalProjectPath) {
    return new com.intellij.openapi.externalSystem.service.internal.ExternalSystemResolveProjectTask(externalSystemId, project, externalProjectPath).execute();
  }
}

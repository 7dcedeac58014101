package com.jetbrains.cidr.project.workspace;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Extension that supplies the {@link CidrWorkspace} of a project or of a module's project.
 */
public interface CidrWorkspaceProvider {
  ExtensionPointName<CidrWorkspaceProvider> EP_NAME = ExtensionPointName.create("cidr.project.workspaceProvider");

  /**
   * Returns null when this provider has no workspace for the project, so callers can try other
   * providers.
   */
  @Nullable
  CidrWorkspace getWorkspace(@NotNull Project project);

  @Nullable
  default CidrWorkspace getWorkspace(@NotNull Module module) {
    // Module-level lookups fall back to the module's project, so implementations that only know
    // projects need to override only the project overload.
    return getWorkspace(module.getProject());
  }

  /**
   * Loads the project's workspace of this provider, if it has one, as the project opens.
   */
  default void loadWorkspace(@NotNull Project project) {
    CidrWorkspace workspace = getWorkspace(project);
    if (workspace != null) {
      workspace.load(true);
    }
  }
}

// Stand-in for the host platform's project store functions (ProjectKt): whether a project keeps its settings in a .idea directory, and where.
package com.intellij.project;

import com.intellij.openapi.components.impl.stores.IProjectStore;
import com.intellij.openapi.project.Project;
import java.nio.file.Files;
import java.nio.file.Path;
import org.jetbrains.annotations.NotNull;

public final class ProjectKt {
  private ProjectKt() {
  }

  /** Whether the project's settings are kept in a .idea directory under its base directory. */
  public static boolean isDirectoryBased(@NotNull Project project) {
    String basePath = project.getBasePath();
    return basePath != null && Files.isDirectory(Path.of(basePath, ".idea"));
  }

  /** The store of the project's settings: the .idea directory of a directory-based project. */
  public static @NotNull IProjectStore getStateStore(@NotNull Project project) {
    return () -> isDirectoryBased(project) ? Path.of(project.getBasePath(), ".idea") : null;
  }
}

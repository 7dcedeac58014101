// Stand-in for the host platform's DirectoryProjectGenerator: a new-project wizard entry that fills a directory.
package com.intellij.platform;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public interface DirectoryProjectGenerator<T> {
  @NotNull String getName();

  default @Nullable String getDescription() {
    return null;
  }

  @Nullable Icon getLogo();

  void generateProject(@NotNull Project project, @NotNull VirtualFile baseDir, @NotNull T settings, @NotNull Module module);

  default @NotNull ProjectGeneratorPeer<T> createPeer() {
    return new GeneratorPeerImpl<>();
  }

  /** Whether the directory can hold the new project; any directory can here. */
  default @NotNull com.intellij.facet.ui.ValidationResult validate(@NotNull String baseDirPath) {
    return com.intellij.facet.ui.ValidationResult.OK;
  }
}

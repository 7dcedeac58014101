// Stand-in for the host platform's SourceRootIconProvider: the icon of a folder excluded from the project.
package com.intellij.psi.impl.file;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public final class SourceRootIconProvider {
  private SourceRootIconProvider() {
  }

  public static @Nullable Icon getIconIfExcluded(@NotNull Project project, @NotNull VirtualFile vFile) {
    return ProjectFileIndex.getInstance(project).isExcluded(vFile) ? AllIcons.Modules.ExcludeRoot : null;
  }
}

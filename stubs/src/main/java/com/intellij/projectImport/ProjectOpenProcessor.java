// Stand-in for the host platform's ProjectOpenProcessor: opens a directory or file of a kind it
// knows as a project.
package com.intellij.projectImport;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

/**
 * Plugins register subclasses under the extension point above; a subclass must give only a name
 * and the check of a file.
 */
public abstract class ProjectOpenProcessor {
  public static final ExtensionPointName<ProjectOpenProcessor> EXTENSION_POINT_NAME =
    ExtensionPointName.create("com.intellij.projectOpenProcessor");

  public abstract @NotNull String getName();

  public @Nullable Icon getIcon() {
    return null;
  }

  public abstract boolean canOpenProject(@NotNull VirtualFile file);

  public @Nullable Project doOpenProject(@NotNull VirtualFile virtualFile, @Nullable Project projectToClose, boolean forceOpenInNewFrame) {
    return null;
  }

  public boolean isStrongProjectInfoHolder() {
    return false;
  }

  public boolean lookForProjectsInDirectory() {
    return true;
  }
}

// Stand-in for the host platform's ProjectUtil: opens a directory as a project.
package com.intellij.ide.impl;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.project.impl.ProjectManagerImpl;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.nio.file.Path;

public final class ProjectUtil {
  private ProjectUtil() {
  }

  public static @Nullable Project openOrImport(@NotNull Path path, @Nullable Project projectToClose, boolean forceOpenInNewFrame) {
    return ((ProjectManagerImpl)ProjectManager.getInstance()).openProject(path);
  }

  public static @org.jetbrains.annotations.Nullable com.intellij.openapi.project.Project openOrImport(@NotNull java.nio.file.Path path) {
    return openOrImport(path, null, false);
  }
}

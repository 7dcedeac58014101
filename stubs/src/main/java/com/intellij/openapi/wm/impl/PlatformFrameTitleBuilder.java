// Stand-in for the host platform's PlatformFrameTitleBuilder: the window title parts for a project and its open file.
package com.intellij.openapi.wm.impl;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public class PlatformFrameTitleBuilder extends FrameTitleBuilder {
  @Override
  public String getProjectTitle(@NotNull Project project) {
    return project.getName();
  }

  @Override
  public String getFileTitle(@NotNull Project project, @NotNull VirtualFile file) {
    return file.getName();
  }
}

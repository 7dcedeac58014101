package com.jetbrains.cidr;

import com.intellij.ide.impl.ProjectUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * Finds the build file a project is opened from (the file itself, or the first supported file in
 * a directory) and opens its directory as a project, keeping the open spec under a key of the
 * project.
 */
public class ProjectOpenFileHelper<T> {
  private final List<String> mySupportedFileNames;
  private final Key<T> myDataKey;

  public ProjectOpenFileHelper(@NotNull List<String> supportedFileNames, @NotNull Key<T> dataKey) {
    mySupportedFileNames = supportedFileNames;
    myDataKey = dataKey;
  }

  public @Nullable VirtualFile findSupportedSubFile(@NotNull VirtualFile file) {
    if (!file.isDirectory()) {
      return mySupportedFileNames.contains(file.getName()) ? file : null;
    }
    for (String name : mySupportedFileNames) {
      VirtualFile child = file.findChild(name);
      if (child != null && !child.isDirectory()) return child;
    }
    return null;
  }

  public @Nullable Project openProject(@NotNull VirtualFile file, @Nullable Project projectToClose, boolean forceOpenInNewFrame, @NotNull T spec) {
    VirtualFile projectDir = file.isDirectory() ? file : file.getParent();
    if (projectDir == null) return null;
    Project project = ProjectUtil.openOrImport(projectDir.toNioPath(), projectToClose, forceOpenInNewFrame);
    if (project != null) project.putUserData(myDataKey, spec);
    return project;
  }
}

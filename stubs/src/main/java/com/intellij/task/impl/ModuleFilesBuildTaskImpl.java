// Stand-in for the host platform's ModuleFilesBuildTaskImpl: the task of building some files of a module.
package com.intellij.task.impl;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public class ModuleFilesBuildTaskImpl extends ModuleBuildTaskImpl implements com.intellij.task.ModuleFilesBuildTask {
  private final VirtualFile[] myFiles;

  public ModuleFilesBuildTaskImpl(@NotNull Module module, boolean isIncrementalBuild, VirtualFile @NotNull ... files) {
    super(module, isIncrementalBuild);
    myFiles = files;
  }

  public VirtualFile @NotNull [] getFiles() {
    return myFiles;
  }

  @Override
  public @NotNull String getPresentableName() {
    return "Files build task '" + getModule().getName() + "'";
  }
}

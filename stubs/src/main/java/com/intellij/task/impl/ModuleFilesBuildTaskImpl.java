// Stand-in for the host platform's ModuleFilesBuildTaskImpl: the task of building some files of a module.
package com.intellij.task.impl;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.task.ProjectTask;
import org.jetbrains.annotations.NotNull;

public class ModuleFilesBuildTaskImpl implements com.intellij.task.ModuleFilesBuildTask {
  private final Module myModule;
  private final boolean myIsIncrementalBuild;
  private final VirtualFile[] myFiles;

  public ModuleFilesBuildTaskImpl(@NotNull Module module, boolean isIncrementalBuild, VirtualFile @NotNull ... files) {
    myModule = module;
    myIsIncrementalBuild = isIncrementalBuild;
    myFiles = files;
  }

  public @NotNull Module getModule() {
    return myModule;
  }

  public boolean isIncrementalBuild() {
    return myIsIncrementalBuild;
  }

  public VirtualFile @NotNull [] getFiles() {
    return myFiles;
  }

  @Override
  public @NotNull String getPresentableName() {
    return "Files build task '" + myModule.getName() + "'";
  }

  @Override
  public boolean isIncludeDependentModules() {
    return false;
  }

  @Override
  public boolean isIncludeRuntimeDependencies() {
    return false;
  }
}

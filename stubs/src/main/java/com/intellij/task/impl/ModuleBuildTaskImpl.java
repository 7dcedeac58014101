// Stand-in for the host platform's ModuleBuildTaskImpl: the task of building one whole module.
package com.intellij.task.impl;

import com.intellij.openapi.module.Module;
import com.intellij.task.ModuleBuildTask;
import org.jetbrains.annotations.NotNull;

public class ModuleBuildTaskImpl extends AbstractProjectTask implements ModuleBuildTask {
  private final Module myModule;
  private final boolean myIsIncrementalBuild;

  public ModuleBuildTaskImpl(@NotNull Module module, boolean isIncrementalBuild) {
    myModule = module;
    myIsIncrementalBuild = isIncrementalBuild;
  }

  @Override
  public @NotNull Module getModule() {
    return myModule;
  }

  @Override
  public boolean isIncrementalBuild() {
    return myIsIncrementalBuild;
  }

  /**
   * Both dependency flags are always false here; the platform's class takes them from constructor
   * arguments.
   */
  @Override
  public boolean isIncludeDependentModules() {
    return false;
  }

  @Override
  public boolean isIncludeRuntimeDependencies() {
    return false;
  }

  @Override
  public @NotNull String getPresentableName() {
    return "Module '" + myModule.getName() + "' build task";
  }
}

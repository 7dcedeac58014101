// Stand-in for the host platform's ModuleBuildTask: a build of one module.
package com.intellij.task;

import com.intellij.openapi.module.Module;
import org.jetbrains.annotations.NotNull;

public interface ModuleBuildTask extends ProjectTask {
  @NotNull Module getModule();

  boolean isIncrementalBuild();

  boolean isIncludeDependentModules();

  boolean isIncludeRuntimeDependencies();
}

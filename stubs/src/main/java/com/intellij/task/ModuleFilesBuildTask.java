// Stand-in for the host platform's ModuleFilesBuildTask: a build of some files of one module.
package com.intellij.task;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public interface ModuleFilesBuildTask extends ModuleBuildTask {
  VirtualFile @NotNull [] getFiles();
}

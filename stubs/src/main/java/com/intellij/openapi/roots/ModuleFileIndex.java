// Stand-in for the host platform's ModuleFileIndex: a file lies in a library when the project's file index finds it in one.
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public class ModuleFileIndex {
  private final Module myModule;

  public ModuleFileIndex(@NotNull Module module) {
    myModule = module;
  }

  public boolean isInLibrary(@NotNull VirtualFile file) {
    return ProjectFileIndex.getInstance(myModule.getProject()).isInLibrary(file);
  }
}

// Stand-in for the host platform's ModuleFileIndex: no index is built here, so no file lies in a library.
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
    return false;
  }
}

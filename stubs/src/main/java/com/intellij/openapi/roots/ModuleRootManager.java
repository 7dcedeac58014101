// Stand-in for the host platform's ModuleRootManager: a module's roots, none until a model sets them.
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public class ModuleRootManager {
  private final Module myModule;

  protected ModuleRootManager(@NotNull Module module) {
    myModule = module;
  }

  public static @NotNull ModuleRootManager getInstance(@NotNull Module module) {
    return new ModuleRootManager(module);
  }

  public @NotNull Module getModule() {
    return myModule;
  }

  public @NotNull ModuleFileIndex getFileIndex() {
    return new ModuleFileIndex(myModule);
  }

  public VirtualFile @NotNull [] getContentRoots() {
    return VirtualFile.EMPTY_ARRAY;
  }
}

// Stand-in for the module map engine's default path resolver: paths relative to the module map's directory.
package com.jetbrains.cidr.lang.modulemap.resolve;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ModuleMapDefaultPathResolver implements ModuleMapPathResolver {
  private final ModuleMapPathResolver myDelegate;

  public ModuleMapDefaultPathResolver(@NotNull VirtualFile directory) {
    myDelegate = ModuleMapPathResolver.Companion.forDirectory(directory, false);
  }

  @Override
  public @Nullable VirtualFile resolveHeader(@NotNull String path) {
    return myDelegate.resolveHeader(path);
  }

  @Override
  public @Nullable VirtualFile resolveDir(@NotNull String path) {
    return myDelegate.resolveDir(path);
  }
}

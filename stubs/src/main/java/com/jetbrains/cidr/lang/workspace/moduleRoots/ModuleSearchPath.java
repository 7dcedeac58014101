// Stand-in for the C/C++ language engine's ModuleSearchPath: where a compiled module (e.g. a .modulemap) is looked up.
package com.jetbrains.cidr.lang.workspace.moduleRoots;

import org.jetbrains.annotations.NotNull;

import java.nio.file.Path;

public final class ModuleSearchPath {
  private final Path modulePath;

  public ModuleSearchPath(@NotNull Path modulePath) {
    this.modulePath = modulePath;
  }

  public @NotNull Path getModulePath() {
    return modulePath;
  }
}

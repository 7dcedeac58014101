package com.jetbrains.cidr.lang.daemon.clang.clangd;

import org.jetbrains.annotations.NotNull;

/**
 * A symbol clangd found: its name, where it is defined and whether it is a macro.
 */
public final class ClangSym {
  @NotNull public final String name;
  @NotNull public final SourceLocation location;
  public final boolean isMacro;

  public ClangSym(@NotNull String name, @NotNull SourceLocation location, boolean isMacro) {
    this.name = name;
    this.location = location;
    this.isMacro = isMacro;
  }

  @Override
  public String toString() {
    return name + "@" + location + (isMacro ? " (macro)" : "");
  }

  /**
   * Where the symbol starts: its location.
   */
  @NotNull
  public SourceLocation getStartLoc() {
    return location;
  }
}

/*
 * Contract for resolving a symbol name plus byte offset to a source location, returned as an
 * immutable file, line and column triple, or null when unresolved.
 */
package com.jetbrains.cidr.execution.symbolication;

import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SymbolLookup {
  @Nullable
  SourcePosition lookup(@NotNull String pubSymbol, long offset);

  class SourcePosition {
    public final @NotNull VirtualFile file;
    public final int line;
    public final int column;

    public SourcePosition(@NotNull VirtualFile file, int line, int column) {
      this.file = file;
      this.line = line;
      this.column = column;
    }
  }
}

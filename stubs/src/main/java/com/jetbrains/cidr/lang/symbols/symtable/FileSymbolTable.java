// Stand-in for the C/C++ language engine's FileSymbolTable: the symbols one file declares in one context.
package com.jetbrains.cidr.lang.symbols.symtable;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

import java.util.Collections;
import java.util.List;

public interface FileSymbolTable {
  @NotNull VirtualFile getContainingFile();

  /** The symbols of the table, in the order the file declares them. */
  default @NotNull List<?> getContents() {
    return Collections.emptyList();
  }
}

// Stand-in for the C/C++ language engine's FileSymbolTable: the symbols one file declares in one context.
package com.jetbrains.cidr.lang.symbols.symtable;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.Nullable;

public interface FileSymbolTable {
  @Nullable VirtualFile getContainingFile();
}

// Stand-in for the C/C++ language engine's FileSymbolTablesPackListener: told when the symbol-table cache adds a file's
// table to its pack or is about to remove it; the engine that builds the tables is not here, so nothing publishes.
package com.jetbrains.cidr.lang.symbols.symtable;

import org.jetbrains.annotations.NotNull;

public interface FileSymbolTablesPackListener {
  void afterTableAddedToPack(@NotNull FileSymbolTable table);

  void beforeTableRemovedFromPack(@NotNull FileSymbolTable table);
}

// Stand-in for the C/C++ symbol-table engine's OCFileSymbolTableListener: told when a file's symbol table is built, invalidated or all are dropped.
package com.jetbrains.cidr.lang.symbols.symtable;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.messages.Topic;
import org.jetbrains.annotations.NotNull;

public interface OCFileSymbolTableListener {
  Topic<OCFileSymbolTableListener> TOPIC = new Topic<>("OCFileSymbolTableListener", OCFileSymbolTableListener.class);

  default void onFileHasNewSymbolTableInPack(@NotNull VirtualFile virtualFile) {
  }

  default void onFileHasInvalidSymbolTableInPack(@NotNull VirtualFile virtualFile) {
  }

  default void onAllSymbolTablesDropped() {
  }
}

// Stand-in for the host platform's VirtualFileListener: told of changes of virtual files.
package com.intellij.openapi.vfs;

import org.jetbrains.annotations.NotNull;

public interface VirtualFileListener extends java.util.EventListener {
  default void propertyChanged(@NotNull VirtualFilePropertyEvent event) {
  }

  default void contentsChanged(@NotNull VirtualFileEvent event) {
  }

  default void fileCreated(@NotNull VirtualFileEvent event) {
  }

  default void fileDeleted(@NotNull VirtualFileEvent event) {
  }

  default void fileMoved(@NotNull VirtualFileMoveEvent event) {
  }
}

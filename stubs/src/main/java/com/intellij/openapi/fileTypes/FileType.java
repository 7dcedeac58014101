// Stand-in for the host platform's FileType: a kind of file, known by name and default extension.
package com.intellij.openapi.fileTypes;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public interface FileType {
  FileType[] EMPTY_ARRAY = new FileType[0];

  @NotNull String getName();

  @NotNull String getDescription();

  @NotNull String getDefaultExtension();

  @Nullable Icon getIcon();

  boolean isBinary();

  default boolean isReadOnly() {
    return false;
  }

  default @Nullable String getCharset(@NotNull com.intellij.openapi.vfs.VirtualFile file, byte @NotNull [] content) {
    return null;
  }
}

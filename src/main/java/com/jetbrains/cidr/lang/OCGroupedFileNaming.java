package com.jetbrains.cidr.lang;

import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

/**
 * A naming scheme under which several files (e.g. image variants) form one group with a common
 * base name.
 */
public interface OCGroupedFileNaming {
  boolean isGroupedFile(@NotNull VirtualFile file);

  @NotNull
  String getBaseName(@NotNull String name);
}

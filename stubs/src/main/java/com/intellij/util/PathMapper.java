// Stand-in for the host platform's PathMapper: maps local paths to remote ones and back.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;

public interface PathMapper {
  boolean isEmpty();

  boolean canReplaceLocal(@NotNull String localPath);

  @NotNull String convertToLocal(@NotNull String remotePath);

  boolean canReplaceRemote(@NotNull String remotePath);

  @NotNull String convertToRemote(@NotNull String localPath);

  default @NotNull java.util.List<String> convertToRemote(@NotNull java.util.Collection<? extends String> paths) {
    java.util.List<String> result = new java.util.ArrayList<>(paths.size());
    for (String path : paths) result.add(convertToRemote(path));
    return result;
  }
}

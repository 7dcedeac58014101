// Stand-in for the host platform's PathMapper: maps local paths to remote ones and back.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;

public interface PathMapper {
  boolean isEmpty();

  boolean canReplaceLocal(@NotNull String localPath);

  @NotNull String convertToLocal(@NotNull String remotePath);

  boolean canReplaceRemote(@NotNull String remotePath);

  @NotNull String convertToRemote(@NotNull String localPath);
}

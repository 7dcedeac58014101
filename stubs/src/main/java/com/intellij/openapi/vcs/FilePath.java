// Stand-in for the host platform's FilePath: a path as the version control layer sees it.
package com.intellij.openapi.vcs;

import org.jetbrains.annotations.NotNull;

public interface FilePath {
  @NotNull String getPath();

  default @NotNull java.io.File getIOFile() {
    return new java.io.File(getPath());
  }
}

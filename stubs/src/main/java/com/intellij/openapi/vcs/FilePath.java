// Stand-in for the host platform's FilePath: a path a version control system looks at.
package com.intellij.openapi.vcs;

import org.jetbrains.annotations.NotNull;

import java.io.File;

public interface FilePath {
  @NotNull String getPath();

  default @NotNull File getIOFile() {
    return new File(getPath());
  }
}

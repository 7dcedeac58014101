package com.jetbrains.cidr.lang.daemon.clang.clangd;

import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangLineColPosition;
import org.jetbrains.annotations.NotNull;

/**
 * A position in the file with the given IDE url.
 */
public final class SourceLocation {
  @NotNull public final String url;
  @NotNull public final ClangLineColPosition position;

  public SourceLocation(@NotNull String url, @NotNull ClangLineColPosition position) {
    this.url = url;
    this.position = position;
  }

  @Override
  public String toString() {
    return url + ":" + position;
  }

  /**
   * The local path of the file.
   */
  @NotNull
  public String getPath() {
    return com.intellij.openapi.vfs.VfsUtilCore.urlToPath(url);
  }
}

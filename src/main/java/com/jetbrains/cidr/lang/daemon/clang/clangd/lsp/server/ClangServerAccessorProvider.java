/*
 * Factory for the accessor through which one daemon context sends its requests to clangd.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext;
import org.jetbrains.annotations.NotNull;

public interface ClangServerAccessorProvider {
  @NotNull
  ClangServerAccessor createServerAccessor(@NotNull ClangDaemonContext context);
}

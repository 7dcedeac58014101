/*
 * Supplies the accessor used in normal operation, making a new ClangServerAccessorImpl for each
 * context it is given.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext;
import org.jetbrains.annotations.NotNull;

/**
 * Requests run on the accessor's own thread.
 */
public final class ClangServerAccessorProviderImpl implements ClangServerAccessorProvider {
  @NotNull
  @Override
  public ClangServerAccessor createServerAccessor(@NotNull ClangDaemonContext context) {
    // Each call builds a fresh accessor, so nothing is cached or shared between contexts.
    return new ClangServerAccessorImpl(context, false);
  }
}

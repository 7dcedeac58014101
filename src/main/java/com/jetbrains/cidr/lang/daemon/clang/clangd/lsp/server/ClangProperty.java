package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

/**
 * A piece of per-file state on the clangd side that requests read or write; two requests touching the
 * same property of the same file keep their order.
 */
public enum ClangProperty {
  Content,
  SavedFlag,
  Ast,
  FormatConfiguration
}

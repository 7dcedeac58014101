package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

/**
 * The kinds of inlay hints clangd gives; designator hints are shown as parameter hints.
 */
public enum InlayHintKind {
  Parameter,
  Designator,
  Type
}

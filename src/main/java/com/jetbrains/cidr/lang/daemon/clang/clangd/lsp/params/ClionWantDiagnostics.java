package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params;

/**
 * Whether clangd must publish diagnostics after a reparse: always, never, or when the parse was not
 * cancelled.
 */
public enum ClionWantDiagnostics {
  Yes(0),
  No(1),
  Auto(2);

  public final int value;

  ClionWantDiagnostics(int value) {
    this.value = value;
  }
}

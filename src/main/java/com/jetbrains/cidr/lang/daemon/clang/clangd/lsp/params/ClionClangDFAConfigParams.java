package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params;

/**
 * The data-flow analysis options of a reparse: whether the analysis runs over the whole file
 * (global) rather than function by function (local).
 */
public class ClionClangDFAConfigParams {
  private boolean globalMode;

  public ClionClangDFAConfigParams(boolean globalMode) {
    this.globalMode = globalMode;
  }

  public boolean isGlobalMode() {
    return globalMode;
  }
}

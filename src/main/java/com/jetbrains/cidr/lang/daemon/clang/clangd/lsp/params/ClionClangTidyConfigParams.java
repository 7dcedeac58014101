package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params;

/**
 * The clang-tidy configurations for a reparse: the built-in checks and the user's clang-tidy.
 */
public class ClionClangTidyConfigParams {
  private String ourClangTidyConfig;
  private String clangTidyConfig;

  public ClionClangTidyConfigParams(String ourClangTidyConfig, String clangTidyConfig) {
    this.ourClangTidyConfig = ourClangTidyConfig;
    this.clangTidyConfig = clangTidyConfig;
  }

  public String getOurClangTidyConfig() {
    return ourClangTidyConfig;
  }

  public String getClangTidyConfig() {
    return clangTidyConfig;
  }
}

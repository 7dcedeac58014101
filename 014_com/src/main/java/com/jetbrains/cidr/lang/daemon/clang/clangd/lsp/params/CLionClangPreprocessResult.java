package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params;

/**
 * The answer to a preprocess request: the preprocessed text of the file and the preprocessor's
 * diagnostics.
 */
public class CLionClangPreprocessResult {
  private String ppOutput;
  private String diags;

  public CLionClangPreprocessResult(String ppOutput, String diags) {
    this.ppOutput = ppOutput;
    this.diags = diags;
  }

  public String getPpOutput() {
    return ppOutput;
  }

  public String getDiags() {
    return diags;
  }
}

package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params;

import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangLineColRange;
import org.eclipse.lsp4j.Range;

/**
 * clangd's answer to a preprocess request: for a whole file, the preprocessed text and the
 * preprocessor's diagnostics; for a substitution, the expanded text and the range of the source it
 * replaces.
 */
public class CLionClangPreprocessResult {
  private String ppOutput;
  private String diags;
  private String output;
  private Range range;

  public CLionClangPreprocessResult(String ppOutput, String diags) {
    this.ppOutput = ppOutput;
    this.diags = diags;
  }

  public CLionClangPreprocessResult(String output, Range range) {
    this.output = output;
    this.range = range;
  }

  public String getPpOutput() {
    return ppOutput;
  }

  public String getDiags() {
    return diags;
  }

  public String getOutput() {
    return output;
  }

  public ClangLineColRange getRange() {
    return new ClangLineColRange(range);
  }
}

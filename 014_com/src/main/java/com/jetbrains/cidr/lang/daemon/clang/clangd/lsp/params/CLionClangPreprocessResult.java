package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params;

import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangLineColRange;
import org.eclipse.lsp4j.Range;

/**
 * clangd's answer to a preprocess request: the preprocessed text and the range of the source it
 * replaces.
 */
public class CLionClangPreprocessResult {
  private String output;
  private Range range;

  public CLionClangPreprocessResult(String output, Range range) {
    this.output = output;
    this.range = range;
  }

  public String getOutput() {
    return output;
  }

  public ClangLineColRange getRange() {
    return new ClangLineColRange(range);
  }
}

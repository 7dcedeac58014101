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
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangLineColRange;
import org.eclipse.lsp4j.Range;

 * clangd's answer to a preprocess request: the preprocessed text and the range of the source it
 * replaces.
  private String output;
  private Range range;

  public CLionClangPreprocessResult(String output, Range range) {
    this.output = output;
    this.range = range;

  public String getOutput() {
    return output;

  public ClangLineColRange getRange() {
    return new ClangLineColRange(range);
  }
}

package com.jetbrains.cidr.lang.daemon.clang.clangd.annotator;

import org.jetbrains.annotations.NotNull;

/**
 * A semantic highlighting clangd reports: a range of a file and the name of the
 * OCHighlightingKeys field to paint it with.
 */
public class ClangHighlighting {
  @NotNull private final String type;
  private final int startLine;
  private final int startColumn;
  private final int endLine;
  private final int endColumn;

  public ClangHighlighting(@NotNull String type, int startLine, int startColumn, int endLine, int endColumn) {
    this.type = type;
    this.startLine = startLine;
    this.startColumn = startColumn;
    this.endLine = endLine;
    this.endColumn = endColumn;
  }

  @NotNull
  public String getType() {
    return type;
  }

  public int getStartLine() {
    return startLine;
  }

  public int getStartColumn() {
    return startColumn;
  }

  public int getEndLine() {
    return endLine;
  }

  public int getEndColumn() {
    return endColumn;
  }
}

package com.jetbrains.cidr.lang.daemon.clang.tidy;

import org.jetbrains.annotations.NotNull;

/**
 * One clang-tidy finding: the check that reported it, its message and the range it covers.
 */
public class ClangTidyDiagnostic {
  @NotNull private final String checkName;
  @NotNull private final String message;
  private final int startLine;
  private final int startColumn;
  private final int endLine;
  private final int endColumn;

  public ClangTidyDiagnostic(@NotNull String checkName, @NotNull String message, int startLine, int startColumn, int endLine, int endColumn) {
    this.checkName = checkName;
    this.message = message;
    this.startLine = startLine;
    this.startColumn = startColumn;
    this.endLine = endLine;
    this.endColumn = endColumn;
  }

  @NotNull
  public String getCheckName() {
    return checkName;
  }

  @NotNull
  public String getMessage() {
    return message;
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

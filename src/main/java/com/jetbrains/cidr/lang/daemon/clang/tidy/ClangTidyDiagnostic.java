/*
 * Holds one clang-tidy finding in one of two forms: lines and columns with the file offset left at
 * -1, or a file path, char offset, highlighted ranges, replacements and a fix object with lines
 * and columns at -1. The annotator picks the highlight by that offset: at 0 or more it uses the
 * first range, else the line and column.
 */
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

  // The offset form clang-tidy's YAML export gives: a char offset in a file, the ranges it
  // highlights and its fixes; such a diagnostic has no line and column (-1).
  @org.jetbrains.annotations.Nullable private String myFilePath;
  private int myFileOffset = -1;
  @NotNull private java.util.List<ClangTidyRange> myRanges = java.util.Collections.emptyList();
  @NotNull private java.util.List<ClangTidyReplacement> myReplacements = java.util.Collections.emptyList();
  @org.jetbrains.annotations.Nullable private Object myClionFix;

  public ClangTidyDiagnostic(@NotNull String message, @NotNull String diagnosticName, @NotNull String filePath, int fileOffset,
                             @NotNull java.util.List<ClangTidyRange> ranges, @NotNull java.util.List<ClangTidyReplacement> replacements,
                             @org.jetbrains.annotations.Nullable Object clionFix) {
    // The two constructors take their arguments in swapped order (message first here, check name
    // first there), so the name still lands in checkName.
    this(diagnosticName, message, -1, -1, -1, -1);
    myFilePath = filePath;
    myFileOffset = fileOffset;
    myRanges = ranges;
    myReplacements = replacements;
    myClionFix = clionFix;
  }

  /**
   * Same value as getCheckName, under the name the offset form's constructor uses.
   */
  @NotNull
  public String getDiagnosticName() {
    return checkName;
  }

  @org.jetbrains.annotations.Nullable
  public String getFilePath() {
    return myFilePath;
  }

  public int getFileOffset() {
    return myFileOffset;
  }

  @NotNull
  public java.util.List<ClangTidyRange> getRanges() {
    return myRanges;
  }

  @NotNull
  public java.util.List<ClangTidyReplacement> getReplacements() {
    return myReplacements;
  }

  @org.jetbrains.annotations.Nullable
  public Object getClionFix() {
    return myClionFix;
  }
}

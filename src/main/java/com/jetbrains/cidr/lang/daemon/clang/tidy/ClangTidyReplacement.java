package com.jetbrains.cidr.lang.daemon.clang.tidy;

import org.jetbrains.annotations.NotNull;

/**
 * A fix of a clang-tidy diagnostic: the text that replaces the chars from start to end offset of a file.
 */
public class ClangTidyReplacement {
  @NotNull private final String myFilePath;
  @NotNull private final String myReplacementText;
  private final int myStartOffset;
  private final int myEndOffset;

  public ClangTidyReplacement(@NotNull String filePath, @NotNull String replacementText, int startOffset, int endOffset) {
    myFilePath = filePath;
    myReplacementText = replacementText;
    myStartOffset = startOffset;
    myEndOffset = endOffset;
  }

  @NotNull
  public String getFilePath() {
    return myFilePath;
  }

  @NotNull
  public String getReplacementText() {
    return myReplacementText;
  }

  public int getStartOffset() {
    return myStartOffset;
  }

  public int getEndOffset() {
    return myEndOffset;
  }
}

/*
 * Holds one span a diagnostic highlights as a file path, char offset and length; the annotator
 * ends the highlight at offset plus length, clipped to the document, so a zero length marks the
 * offset alone.
 */
package com.jetbrains.cidr.lang.daemon.clang.tidy;

import org.jetbrains.annotations.NotNull;

/**
 * A range a clang-tidy diagnostic highlights: file, char offset and length.
 */
public class ClangTidyRange {
  @NotNull private final String myFilePath;
  private final int myFileOffset;
  private final int myLength;

  public ClangTidyRange(@NotNull String filePath, int fileOffset, int length) {
    myFilePath = filePath;
    myFileOffset = fileOffset;
    myLength = length;
  }

  @NotNull
  public String getFilePath() {
    return myFilePath;
  }

  public int getFileOffset() {
    return myFileOffset;
  }

  public int getLength() {
    return myLength;
  }
}

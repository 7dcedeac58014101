// Stand-in for the host platform's FilePosition: a file with a zero-based line and column.
package com.intellij.build;

import org.jetbrains.annotations.NotNull;

import java.io.File;

public final class FilePosition {
  private final File myFile;
  private final int myStartLine;
  private final int myStartColumn;

  public FilePosition(@NotNull File file, int line, int column) {
    myFile = file;
    myStartLine = line;
    myStartColumn = column;
  }

  public @NotNull File getFile() {
    return myFile;
  }

  public int getStartLine() {
    return myStartLine;
  }

  public int getStartColumn() {
    return myStartColumn;
  }
}

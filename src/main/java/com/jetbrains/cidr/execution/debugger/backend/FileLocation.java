package com.jetbrains.cidr.execution.debugger.backend;

import org.jetbrains.annotations.NotNull;

import java.util.Objects;

/**
 * A place in a source file as the debugger engine reports it: the file path and the 0-based line.
 */
public final class FileLocation {
  @NotNull private final String myPath;
  private final int myLine;

  public FileLocation(@NotNull String path, int line) {
    myPath = path;
    myLine = line;
  }

  @NotNull
  public String getPath() {
    return myPath;
  }

  public int getLine() {
    return myLine;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof FileLocation && ((FileLocation)o).myLine == myLine && ((FileLocation)o).myPath.equals(myPath);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myPath, myLine);
  }

  @Override
  public String toString() {
    return myPath + ":" + myLine;
  }
}

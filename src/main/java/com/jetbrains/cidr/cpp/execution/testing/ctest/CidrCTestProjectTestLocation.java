package com.jetbrains.cidr.cpp.execution.testing.ctest;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/**
 * Where a CTest test is added: the CMake script and the zero-based line of its add_test call.
 */
public final class CidrCTestProjectTestLocation {
  private final @NotNull Path myFilePath;
  private final int myLine;

  public CidrCTestProjectTestLocation(@NotNull String filePath, int line) {
    myFilePath = Path.of(filePath);
    myLine = line;
  }

  public @NotNull Path getFilePath() {
    return myFilePath;
  }

  public int getLine() {
    return myLine;
  }
}

package com.jetbrains.cidr.cpp.cmake;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.Nullable;

/**
 * A failure while running CMake or reading what it produced.
 */
public class CMakeException extends Exception {
  public CMakeException(@Nls String message) {
    super(message);
  }

  public CMakeException(@Nls String message, @Nullable Throwable cause) {
    super(message, cause);
  }
}

package com.jetbrains.cidr.lang.daemon.clang;

import org.jetbrains.annotations.NotNull;

/**
 * Thrown when an answer of clangd did not come in the time the caller was ready to wait.
 */
public class ClangResponseTimeoutException extends RuntimeException {
  public ClangResponseTimeoutException(@NotNull String message) {
    super(message);
  }
}

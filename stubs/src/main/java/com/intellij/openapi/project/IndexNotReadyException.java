// Stand-in for the host platform's IndexNotReadyException: thrown when indexes are asked for while they are being built.
package com.intellij.openapi.project;

import org.jetbrains.annotations.NotNull;

public class IndexNotReadyException extends RuntimeException {
  public static @NotNull IndexNotReadyException create() {
    return new IndexNotReadyException();
  }
}

// Stand-in for the host platform's ExceptionUtil: walking exception causes.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;

public final class ExceptionUtil {
  private ExceptionUtil() {
  }

  public static @NotNull Throwable getRootCause(@NotNull Throwable e) {
    while (e.getCause() != null && e.getCause() != e) e = e.getCause();
    return e;
  }
}

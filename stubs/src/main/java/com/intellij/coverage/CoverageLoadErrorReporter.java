// Stand-in for the host platform's CoverageLoadErrorReporter: receives the problems met while
// loading coverage data.
package com.intellij.coverage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface CoverageLoadErrorReporter {
  void reportWarning(@NotNull String message, @Nullable Throwable e);

  default void reportWarning(@NotNull String message) {
    reportWarning(message, null);
  }
}

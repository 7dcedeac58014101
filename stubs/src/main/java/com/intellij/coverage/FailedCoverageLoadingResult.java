// Stand-in for the host platform's FailedCoverageLoadingResult.
package com.intellij.coverage;

import org.jetbrains.annotations.NotNull;

public class FailedCoverageLoadingResult extends CoverageLoadingResult {
  private final String reason;

  public FailedCoverageLoadingResult(@NotNull String reason) {
    super(null);
    this.reason = reason;
  }

  public @NotNull String getReason() {
    return reason;
  }
}

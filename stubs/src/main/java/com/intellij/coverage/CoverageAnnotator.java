// Stand-in for the host platform's CoverageAnnotator: the coverage texts of files and directories.
package com.intellij.coverage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface CoverageAnnotator {
  void onSuiteChosen(@Nullable CoverageSuitesBundle newSuite);

  /** The work that recomputes the coverage texts for the suites; null when there is nothing to do. */
  default @Nullable Runnable createRenewRequest(@NotNull CoverageSuitesBundle suite, @NotNull CoverageDataManager dataManager) {
    return null;
  }
}

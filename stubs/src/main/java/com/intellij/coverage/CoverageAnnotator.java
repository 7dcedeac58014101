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

  /** The coverage text of a directory; null where nothing was computed for it. */
  default @Nullable String getDirCoverageInformationString(@NotNull com.intellij.psi.PsiDirectory directory, @NotNull CoverageSuitesBundle currentSuite,
                                                           @NotNull CoverageDataManager manager) {
    return null;
  }

  /** The coverage text of a file; null where nothing was computed for it. */
  default @Nullable String getFileCoverageInformationString(@NotNull com.intellij.psi.PsiFile file, @NotNull CoverageSuitesBundle currentSuite,
                                                            @NotNull CoverageDataManager manager) {
    return null;
  }
}

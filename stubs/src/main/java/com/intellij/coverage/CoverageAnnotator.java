// Stand-in for the host platform's CoverageAnnotator: the coverage texts of files and directories.
package com.intellij.coverage;

import org.jetbrains.annotations.Nullable;

public interface CoverageAnnotator {
  void onSuiteChosen(@Nullable CoverageSuitesBundle newSuite);
}

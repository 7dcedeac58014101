// Stand-in for the host platform's SuccessCoverageLoadingResult.
package com.intellij.coverage;

import com.intellij.rt.coverage.data.ProjectData;
import org.jetbrains.annotations.NotNull;

public class SuccessCoverageLoadingResult extends CoverageLoadingResult {
  public SuccessCoverageLoadingResult(@NotNull ProjectData projectData) {
    super(projectData);
  }
}

// Stand-in for the host platform's CoverageLoadingResult: loaded data or the reason none was loaded.
package com.intellij.coverage;

import com.intellij.rt.coverage.data.ProjectData;
import org.jetbrains.annotations.Nullable;

public abstract class CoverageLoadingResult {
  private final ProjectData projectData;

  protected CoverageLoadingResult(@Nullable ProjectData projectData) {
    this.projectData = projectData;
  }

  public @Nullable ProjectData getProjectData() {
    return projectData;
  }
}

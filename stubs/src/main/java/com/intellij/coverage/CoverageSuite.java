// Stand-in for the host platform's CoverageSuite: the data of one coverage run.
package com.intellij.coverage;

import com.intellij.openapi.project.Project;
import com.intellij.rt.coverage.data.ProjectData;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface CoverageSuite {
  @NotNull String getPresentableName();

  @Nullable ProjectData getCoverageData(@Nullable CoverageDataManager coverageDataManager);

  void setCoverageData(@Nullable ProjectData projectData);

  @Nullable CoverageRunner getRunner();

  @NotNull CoverageEngine getCoverageEngine();

  Project getProject();
}

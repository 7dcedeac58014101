// Stand-in for the host platform's BaseCoverageAnnotator.
package com.intellij.coverage;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BaseCoverageAnnotator implements CoverageAnnotator {
  private final Project project;

  public BaseCoverageAnnotator(@NotNull Project project) {
    this.project = project;
  }

  public @NotNull Project getProject() {
    return project;
  }

  /**
   * Empty here, while the platform's annotator resets its pending loading state when a suite is
   * chosen.
   */
  @Override
  public void onSuiteChosen(@Nullable CoverageSuitesBundle newSuite) {
  }

  public static class FileCoverageInfo {
    public int coveredLineCount;
    public int totalLineCount;
  }

  public static class DirCoverageInfo extends FileCoverageInfo {
    public int totalFilesCount;
    public int coveredFilesCount;
  }
}

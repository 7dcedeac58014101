// Stand-in for the host platform's CoverageViewExtension: what the coverage view shows of a suite.
package com.intellij.coverage.view;

import com.intellij.coverage.CoverageSuitesBundle;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public abstract class CoverageViewExtension {
  protected final Project myProject;
  protected final CoverageSuitesBundle mySuitesBundle;
  protected final CoverageViewManager.StateBean myStateBean;

  public CoverageViewExtension(@NotNull Project project, @NotNull CoverageSuitesBundle suitesBundle,
                               @NotNull CoverageViewManager.StateBean stateBean) {
    myProject = project;
    mySuitesBundle = suitesBundle;
    myStateBean = stateBean;
  }
}

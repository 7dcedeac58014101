// Stand-in for the host platform's CoverageViewManager: the project's coverage view settings.
package com.intellij.coverage.view;

import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

@Service(Service.Level.PROJECT)
public final class CoverageViewManager {
  /**
   * Only in memory here; the host's manager saves these settings.
   */
  private final StateBean stateBean = new StateBean();

  public static CoverageViewManager getInstance(@NotNull Project project) {
    return project.getService(CoverageViewManager.class);
  }

  public @NotNull StateBean getStateBean() {
    return stateBean;
  }

  public static class StateBean {
    public boolean myFlattenPackages;
    public boolean myAutoScrollToSource;
    public boolean myAutoScrollFromSource;
  }
}

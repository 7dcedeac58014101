// Stand-in for the host platform's AbstractExternalSystemLocalSettings: per-workspace settings of one external system.
package com.intellij.openapi.externalSystem.settings;

import com.intellij.openapi.externalSystem.model.ProjectSystemId;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public abstract class AbstractExternalSystemLocalSettings<S extends AbstractExternalSystemLocalSettings.State> {
  private final ProjectSystemId externalSystemId;
  private final Project project;
  protected S state;

  protected AbstractExternalSystemLocalSettings(@NotNull ProjectSystemId externalSystemId, @NotNull Project project, @NotNull S state) {
    this.externalSystemId = externalSystemId;
    this.project = project;
    this.state = state;
  }

  public @NotNull ProjectSystemId getExternalSystemId() {
    return externalSystemId;
  }

  public @NotNull S getState() {
    return state;
  }

  public void loadState(@NotNull S state) {
    this.state = state;
  }

  /**
   * Empty in this stub, unlike the platform's State, which carries the workspace data of the
   * external system.
   */
  public static class State {
  }
}

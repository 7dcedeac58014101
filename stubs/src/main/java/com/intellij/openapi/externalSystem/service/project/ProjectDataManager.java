// Stand-in for the host platform's ProjectDataManager: the imported external project data (none without a running IDE).
package com.intellij.openapi.externalSystem.service.project;

import com.intellij.openapi.externalSystem.model.ExternalProjectInfo;
import com.intellij.openapi.externalSystem.model.ProjectSystemId;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;
import java.util.Collections;

public class ProjectDataManager {
  private static final ProjectDataManager INSTANCE = new ProjectDataManager();

  public static @NotNull ProjectDataManager getInstance() {
    return INSTANCE;
  }

  public @NotNull Collection<ExternalProjectInfo> getExternalProjectsData(@NotNull Project project, @NotNull ProjectSystemId systemId) {
    return Collections.emptyList();
  }

  /** Stores the changed data of an imported project; nothing keeps imported data here. */
  public void updateExternalProjectData(@NotNull Project project, @NotNull ExternalProjectInfo externalProjectInfo) {
  }
}

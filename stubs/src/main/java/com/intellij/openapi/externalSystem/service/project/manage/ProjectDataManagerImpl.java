// Stand-in for the host platform's ProjectDataManagerImpl: the project data manager.
package com.intellij.openapi.externalSystem.service.project.manage;

import com.intellij.openapi.externalSystem.service.project.ProjectDataManager;
import org.jetbrains.annotations.NotNull;

public class ProjectDataManagerImpl extends ProjectDataManager {
  private static final ProjectDataManagerImpl INSTANCE = new ProjectDataManagerImpl();

  public static @NotNull ProjectDataManagerImpl getInstance() {
    return INSTANCE;
  }
}

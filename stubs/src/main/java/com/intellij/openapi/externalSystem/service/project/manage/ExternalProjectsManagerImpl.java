// Stand-in for the host platform's ExternalProjectsManagerImpl: whether external project data is stored outside the
// project files, and the cached data of linked projects (none is cached here).
package com.intellij.openapi.externalSystem.service.project.manage;

import com.intellij.openapi.externalSystem.model.ProjectSystemId;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ExternalProjectsManagerImpl {
  private static final Map<Project, ExternalProjectsManagerImpl> ourManagers = new ConcurrentHashMap<>();

  private boolean myStoreExternally;

  public static @NotNull ExternalProjectsManagerImpl getInstance(@NotNull Project project) {
    return ourManagers.computeIfAbsent(project, p -> new ExternalProjectsManagerImpl());
  }

  public boolean isStoreExternally() {
    return myStoreExternally;
  }

  public void setStoreExternally(boolean value) {
    myStoreExternally = value;
  }

  public void forgetExternalProjectData(@NotNull ProjectSystemId projectSystemId, @NotNull String linkedProjectPath) {
  }

  /** Starts the manager's work for the project; nothing to start here. */
  public void init() {
  }
}

// Stand-in for the host platform's ExternalSystemModulePropertyManager: the external-system options kept on a module.
package com.intellij.openapi.externalSystem;

import com.intellij.openapi.externalSystem.model.ProjectSystemId;
import com.intellij.openapi.externalSystem.model.project.ModuleData;
import com.intellij.openapi.externalSystem.model.project.ProjectData;
import com.intellij.openapi.module.Module;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ExternalSystemModulePropertyManager {
  private static final Map<Module, ExternalSystemModulePropertyManager> ourManagers = new ConcurrentHashMap<>();

  private String myExternalSystemId;
  private String myLinkedProjectId;
  private String myRootProjectPath;
  private String myLinkedProjectPath;

  /**
   * Managers live in a static map keyed by module, not as a module service as in the platform, and
   * entries are never removed.
   */
  public static @NotNull ExternalSystemModulePropertyManager getInstance(@NotNull Module module) {
    return ourManagers.computeIfAbsent(module, m -> new ExternalSystemModulePropertyManager());
  }

  public @Nullable String getExternalSystemId() {
    return myExternalSystemId;
  }

  public @Nullable String getLinkedProjectId() {
    return myLinkedProjectId;
  }

  public @Nullable String getRootProjectPath() {
    return myRootProjectPath;
  }

  public @Nullable String getLinkedProjectPath() {
    return myLinkedProjectPath;
  }

  public void setExternalOptions(@NotNull ProjectSystemId id, @NotNull ModuleData moduleData, @Nullable ProjectData projectData) {
    myExternalSystemId = id.getId();
    myLinkedProjectId = moduleData.getId();
    myLinkedProjectPath = moduleData.getLinkedExternalProjectPath();
    myRootProjectPath = projectData == null ? null : projectData.getLinkedExternalProjectPath();
  }
}

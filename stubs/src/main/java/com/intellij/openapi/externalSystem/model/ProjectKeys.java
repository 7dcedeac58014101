// Stand-in for the host platform's ProjectKeys: the keys of the external-system project data.
package com.intellij.openapi.externalSystem.model;

import com.intellij.openapi.externalSystem.model.project.ModuleData;
import com.intellij.openapi.externalSystem.model.project.ProjectData;
import org.jetbrains.annotations.NotNull;

public final class ProjectKeys {
  public static final @NotNull Key<ProjectData> PROJECT = Key.create(ProjectData.class, 50);
  public static final @NotNull Key<ModuleData> MODULE = Key.create(ModuleData.class, 70);

  private ProjectKeys() {
  }
}

// Stand-in for the host platform's ProjectData: an external project's system, name and paths.
package com.intellij.openapi.externalSystem.model.project;

import com.intellij.openapi.externalSystem.model.ProjectSystemId;
import org.jetbrains.annotations.NotNull;

public class ProjectData extends AbstractExternalEntityData {
  private final String externalName;
  private final String ideProjectFileDirectoryPath;
  private final String linkedExternalProjectPath;

  public ProjectData(@NotNull ProjectSystemId owner, @NotNull String externalName, @NotNull String ideProjectFileDirectoryPath,
                     @NotNull String linkedExternalProjectPath) {
    super(owner);
    this.externalName = externalName;
    this.ideProjectFileDirectoryPath = ideProjectFileDirectoryPath;
    this.linkedExternalProjectPath = linkedExternalProjectPath;
  }

  public @NotNull String getExternalName() {
    return externalName;
  }

  public @NotNull String getIdeProjectFileDirectoryPath() {
    return ideProjectFileDirectoryPath;
  }

  public @NotNull String getLinkedExternalProjectPath() {
    return linkedExternalProjectPath;
  }
}

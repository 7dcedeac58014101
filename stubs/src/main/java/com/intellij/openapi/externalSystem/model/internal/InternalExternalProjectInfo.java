// Stand-in for the host platform's InternalExternalProjectInfo: the imported data of one linked external project.
package com.intellij.openapi.externalSystem.model.internal;

import com.intellij.openapi.externalSystem.model.DataNode;
import com.intellij.openapi.externalSystem.model.ExternalProjectInfo;
import com.intellij.openapi.externalSystem.model.ProjectSystemId;
import com.intellij.openapi.externalSystem.model.project.ProjectData;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InternalExternalProjectInfo implements ExternalProjectInfo {
  private final ProjectSystemId myProjectSystemId;
  private final String myExternalProjectPath;
  private final DataNode<ProjectData> myExternalProjectStructure;

  public InternalExternalProjectInfo(@NotNull ProjectSystemId projectSystemId,
                                     @NotNull String externalProjectPath,
                                     @Nullable DataNode<ProjectData> externalProjectStructure) {
    myProjectSystemId = projectSystemId;
    myExternalProjectPath = externalProjectPath;
    myExternalProjectStructure = externalProjectStructure;
  }

  public @NotNull ProjectSystemId getProjectSystemId() {
    return myProjectSystemId;
  }

  public @NotNull String getExternalProjectPath() {
    return myExternalProjectPath;
  }

  @Override
  public @Nullable DataNode<ProjectData> getExternalProjectStructure() {
    return myExternalProjectStructure;
  }
}

// Stand-in for the host platform's ExternalProjectInfo: the imported structure of one linked external project.
package com.intellij.openapi.externalSystem.model;

import com.intellij.openapi.externalSystem.model.project.ProjectData;
import org.jetbrains.annotations.Nullable;

public interface ExternalProjectInfo {
  @Nullable DataNode<ProjectData> getExternalProjectStructure();
}

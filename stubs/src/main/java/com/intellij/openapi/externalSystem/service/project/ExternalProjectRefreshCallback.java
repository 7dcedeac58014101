// Stand-in for the host platform's ExternalProjectRefreshCallback: told how a refresh of an external project ended.
package com.intellij.openapi.externalSystem.service.project;

import com.intellij.openapi.externalSystem.model.DataNode;
import com.intellij.openapi.externalSystem.model.project.ProjectData;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ExternalProjectRefreshCallback {
  void onSuccess(@Nullable DataNode<ProjectData> externalProject);

  default void onFailure(@NotNull String errorMessage, @Nullable String errorDetails) {
  }
}

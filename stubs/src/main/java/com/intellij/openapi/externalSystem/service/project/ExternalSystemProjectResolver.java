// Stand-in for the host platform's ExternalSystemProjectResolver: builds the project data of an external project.
package com.intellij.openapi.externalSystem.service.project;

import com.intellij.openapi.externalSystem.model.DataNode;
import com.intellij.openapi.externalSystem.model.ExternalSystemException;
import com.intellij.openapi.externalSystem.model.project.ProjectData;
import com.intellij.openapi.externalSystem.model.settings.ExternalSystemExecutionSettings;
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId;
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationListener;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ExternalSystemProjectResolver<S extends ExternalSystemExecutionSettings> {
  default @Nullable DataNode<ProjectData> resolveProjectInfo(@NotNull ExternalSystemTaskId id,
                                                     @NotNull String projectPath,
                                                     boolean isPreviewMode,
                                                     @Nullable S settings,
                                                     @NotNull ExternalSystemTaskNotificationListener listener)
    throws ExternalSystemException, IllegalArgumentException, IllegalStateException {
    return resolveProjectInfo(id, projectPath, isPreviewMode, settings, null, listener);
  }

  boolean cancelTask(@NotNull ExternalSystemTaskId taskId, @NotNull ExternalSystemTaskNotificationListener listener);

  /** As the form without a policy; a resolver overrides one of the two. */
  default @Nullable DataNode<ProjectData> resolveProjectInfo(@NotNull ExternalSystemTaskId id,
                                                             @NotNull String projectPath,
                                                             boolean isPreviewMode,
                                                             @Nullable S settings,
                                                             @Nullable com.intellij.openapi.externalSystem.importing.ProjectResolverPolicy resolverPolicy,
                                                             @NotNull ExternalSystemTaskNotificationListener listener)
    throws ExternalSystemException, IllegalArgumentException, IllegalStateException {
    return resolveProjectInfo(id, projectPath, isPreviewMode, settings, listener);
  }
}

// Stand-in for the host platform's ExternalSystemTaskManager: runs and cancels tasks of an external system.
package com.intellij.openapi.externalSystem.task;

import com.intellij.openapi.externalSystem.model.settings.ExternalSystemExecutionSettings;
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId;
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationListener;
import org.jetbrains.annotations.NotNull;

public interface ExternalSystemTaskManager<S extends ExternalSystemExecutionSettings> {
  boolean cancelTask(@NotNull ExternalSystemTaskId id, @NotNull ExternalSystemTaskNotificationListener listener);
}

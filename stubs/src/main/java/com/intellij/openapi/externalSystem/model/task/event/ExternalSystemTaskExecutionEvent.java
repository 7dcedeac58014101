// Stand-in for the host platform's ExternalSystemTaskExecutionEvent: a task status change carrying a progress event.
package com.intellij.openapi.externalSystem.model.task.event;

import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId;
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationEvent;
import org.jetbrains.annotations.NotNull;

public class ExternalSystemTaskExecutionEvent extends ExternalSystemTaskNotificationEvent {
  private final ExternalSystemProgressEvent<?> progressEvent;

  public ExternalSystemTaskExecutionEvent(@NotNull ExternalSystemTaskId id, @NotNull ExternalSystemProgressEvent<?> progressEvent) {
    super(id, progressEvent.getDisplayName() == null ? "" : progressEvent.getDisplayName());
    this.progressEvent = progressEvent;
  }

  public @NotNull ExternalSystemProgressEvent<?> getProgressEvent() {
    return progressEvent;
  }
}

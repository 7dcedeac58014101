// Stand-in for the host platform's ExternalSystemTaskNotificationEvent: a status change of a task.
package com.intellij.openapi.externalSystem.model.task;

import org.jetbrains.annotations.NotNull;

public class ExternalSystemTaskNotificationEvent {
  private final ExternalSystemTaskId id;
  private final String description;

  public ExternalSystemTaskNotificationEvent(@NotNull ExternalSystemTaskId id, @NotNull String description) {
    this.id = id;
    this.description = description;
  }

  public @NotNull ExternalSystemTaskId getId() {
    return id;
  }

  public @NotNull String getDescription() {
    return description;
  }
}

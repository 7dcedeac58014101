// Stand-in for the host platform's TaskOperationDescriptorImpl: keeps the name, time and task name it is given.
package com.intellij.openapi.externalSystem.model.task.event;

import org.jetbrains.annotations.NotNull;

public class TaskOperationDescriptorImpl implements TaskOperationDescriptor {
  private final String displayName;
  private final long eventTime;
  private final String taskName;

  public TaskOperationDescriptorImpl(@NotNull String displayName, long eventTime, @NotNull String taskName) {
    this.displayName = displayName;
    this.eventTime = eventTime;
    this.taskName = taskName;
  }

  @Override
  public @NotNull String getDisplayName() {
    return displayName;
  }

  @Override
  public long getEventTime() {
    return eventTime;
  }

  @Override
  public @NotNull String getTaskName() {
    return taskName;
  }
}

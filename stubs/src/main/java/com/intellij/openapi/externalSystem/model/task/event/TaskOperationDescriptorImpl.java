// Stand-in for the host platform's TaskOperationDescriptorImpl: keeps the name, time and task name given.
package com.intellij.openapi.externalSystem.model.task.event;

public class TaskOperationDescriptorImpl implements TaskOperationDescriptor {
  private final String displayName;
  private final long eventTime;
  private final String taskName;

  public TaskOperationDescriptorImpl(String displayName, long eventTime, String taskName) {
    this.displayName = displayName;
    this.eventTime = eventTime;
    this.taskName = taskName;
  }

  @Override
  public String getDisplayName() {
    return displayName;
  }

  @Override
  public long getEventTime() {
    return eventTime;
  }

  @Override
  public String getTaskName() {
    return taskName;
  }
}

// Stand-in for the host platform's TaskOperationDescriptor: describes a task operation of an external-system event.
package com.intellij.openapi.externalSystem.model.task.event;

import org.jetbrains.annotations.NotNull;

public interface TaskOperationDescriptor extends OperationDescriptor {
  @NotNull String getDisplayName();

  long getEventTime();

  @NotNull String getTaskName();
}

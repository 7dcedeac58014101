// Stand-in for the host platform's OperationDescriptor: what an external-system event is about.
package com.intellij.openapi.externalSystem.model.task.event;

import org.jetbrains.annotations.NotNull;

public interface OperationDescriptor {
  @NotNull String getDisplayName();

  long getEventTime();
}

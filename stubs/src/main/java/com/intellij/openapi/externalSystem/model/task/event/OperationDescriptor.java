// Stand-in for the host platform's OperationDescriptor: describes an operation of a task.
package com.intellij.openapi.externalSystem.model.task.event;

import java.io.Serializable;

public interface OperationDescriptor extends Serializable {
  String getDisplayName();

  long getEventTime();
}

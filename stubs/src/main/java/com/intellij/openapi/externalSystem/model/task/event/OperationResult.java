// Stand-in for the host platform's OperationResult: start and end time of an operation.
package com.intellij.openapi.externalSystem.model.task.event;

import java.io.Serializable;

public interface OperationResult extends Serializable {
  long getStartTime();

  long getEndTime();
}

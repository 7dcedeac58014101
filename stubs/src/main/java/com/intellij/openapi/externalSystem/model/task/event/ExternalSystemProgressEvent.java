// Stand-in for the host platform's ExternalSystemProgressEvent: one progress event of a task operation.
package com.intellij.openapi.externalSystem.model.task.event;

import java.io.Serializable;

public interface ExternalSystemProgressEvent<T extends OperationDescriptor> extends Serializable {
  String getEventId();

  String getParentEventId();

  long getEventTime();

  String getDisplayName();

  T getDescriptor();
}

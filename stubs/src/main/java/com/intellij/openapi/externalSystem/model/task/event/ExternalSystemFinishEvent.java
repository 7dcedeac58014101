// Stand-in for the host platform's ExternalSystemFinishEvent: an operation finished with a result.
package com.intellij.openapi.externalSystem.model.task.event;

public interface ExternalSystemFinishEvent<T extends OperationDescriptor> extends ExternalSystemProgressEvent<T> {
  OperationResult getOperationResult();
}

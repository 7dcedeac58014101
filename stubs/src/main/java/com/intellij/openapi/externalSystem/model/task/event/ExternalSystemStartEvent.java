// Stand-in for the host platform's ExternalSystemStartEvent: the start of an external-system operation.
package com.intellij.openapi.externalSystem.model.task.event;

public interface ExternalSystemStartEvent<T extends OperationDescriptor> extends ExternalSystemProgressEvent<T> {
}

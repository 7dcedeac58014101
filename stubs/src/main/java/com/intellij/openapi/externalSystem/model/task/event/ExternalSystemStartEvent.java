// Stand-in for the host platform's ExternalSystemStartEvent: an operation started.
package com.intellij.openapi.externalSystem.model.task.event;

public interface ExternalSystemStartEvent<T extends OperationDescriptor> extends ExternalSystemProgressEvent<T> {
}

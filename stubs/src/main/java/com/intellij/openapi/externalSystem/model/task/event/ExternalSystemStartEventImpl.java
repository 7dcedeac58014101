// Stand-in for the host platform's ExternalSystemStartEventImpl.
package com.intellij.openapi.externalSystem.model.task.event;

public class ExternalSystemStartEventImpl<T extends OperationDescriptor> extends BaseExternalSystemProgressEvent<T>
  implements ExternalSystemStartEvent<T> {
  public ExternalSystemStartEventImpl(String eventId, String parentEventId, T descriptor) {
    super(eventId, parentEventId, descriptor);
  }
}

// Stand-in for the host platform's BaseExternalSystemProgressEvent: keeps the ids and descriptor given.
package com.intellij.openapi.externalSystem.model.task.event;

public abstract class BaseExternalSystemProgressEvent<T extends OperationDescriptor> implements ExternalSystemProgressEvent<T> {
  private final String eventId;
  private final String parentEventId;
  private final T descriptor;

  public BaseExternalSystemProgressEvent(String eventId, String parentEventId, T descriptor) {
    this.eventId = eventId;
    this.parentEventId = parentEventId;
    this.descriptor = descriptor;
  }

  @Override
  public String getEventId() {
    return eventId;
  }

  @Override
  public String getParentEventId() {
    return parentEventId;
  }

  @Override
  public long getEventTime() {
    return descriptor.getEventTime();
  }

  @Override
  public String getDisplayName() {
    return descriptor.getDisplayName();
  }

  @Override
  public T getDescriptor() {
    return descriptor;
  }
}

// Stand-in for the host platform's ExternalSystemFinishEventImpl: keeps the result given.
package com.intellij.openapi.externalSystem.model.task.event;

public class ExternalSystemFinishEventImpl<T extends OperationDescriptor> extends BaseExternalSystemProgressEvent<T>
  implements ExternalSystemFinishEvent<T> {
  private final OperationResult result;

  public ExternalSystemFinishEventImpl(String eventId, String parentEventId, T descriptor, OperationResult result) {
    super(eventId, parentEventId, descriptor);
    this.result = result;
  }

  @Override
  public OperationResult getOperationResult() {
    return result;
  }
}

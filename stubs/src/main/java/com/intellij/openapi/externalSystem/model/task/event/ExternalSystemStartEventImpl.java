// Stand-in for the host platform's ExternalSystemStartEventImpl: keeps the ids and descriptor it is given.
package com.intellij.openapi.externalSystem.model.task.event;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExternalSystemStartEventImpl<T extends OperationDescriptor> implements ExternalSystemStartEvent<T> {
  private final String eventId;
  private final String parentEventId;
  private final T descriptor;

  public ExternalSystemStartEventImpl(@NotNull String eventId, @Nullable String parentEventId, @NotNull T descriptor) {
    this.eventId = eventId;
    this.parentEventId = parentEventId;
    this.descriptor = descriptor;
  }

  @Override
  public @NotNull String getEventId() {
    return eventId;
  }

  @Override
  public @Nullable String getParentEventId() {
    return parentEventId;
  }

  @Override
  public @NotNull T getDescriptor() {
    return descriptor;
  }

  @Override
  public @NotNull String getDisplayName() {
    return descriptor.getDisplayName();
  }
}

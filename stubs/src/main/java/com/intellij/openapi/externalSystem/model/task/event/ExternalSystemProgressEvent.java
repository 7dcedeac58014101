// Stand-in for the host platform's ExternalSystemProgressEvent: an event with its id, parent id and descriptor.
package com.intellij.openapi.externalSystem.model.task.event;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ExternalSystemProgressEvent<T extends OperationDescriptor> {
  @NotNull String getEventId();

  @Nullable String getParentEventId();

  @NotNull T getDescriptor();

  @NotNull String getDisplayName();
}

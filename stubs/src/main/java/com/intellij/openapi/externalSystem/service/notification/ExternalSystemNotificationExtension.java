// Stand-in for the host platform's ExternalSystemNotificationExtension: tells how an external system's errors are shown.
package com.intellij.openapi.externalSystem.service.notification;

import com.intellij.openapi.externalSystem.model.ProjectSystemId;
import org.jetbrains.annotations.NotNull;

public interface ExternalSystemNotificationExtension {
  @NotNull ProjectSystemId getTargetExternalSystemId();

  default boolean isInternalError(@NotNull Throwable error) {
    return false;
  }
}

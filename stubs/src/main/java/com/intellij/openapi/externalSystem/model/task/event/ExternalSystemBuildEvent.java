// Stand-in for the host platform's ExternalSystemBuildEvent: a task status change carrying a build event.
package com.intellij.openapi.externalSystem.model.task.event;

import com.intellij.build.events.BuildEvent;
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId;
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationEvent;
import org.jetbrains.annotations.NotNull;

public class ExternalSystemBuildEvent extends ExternalSystemTaskNotificationEvent {
  private final BuildEvent myBuildEvent;

  public ExternalSystemBuildEvent(@NotNull ExternalSystemTaskId id, @NotNull BuildEvent buildEvent) {
    super(id, buildEvent.getMessage());
    myBuildEvent = buildEvent;
  }

  public @NotNull BuildEvent getBuildEvent() {
    return myBuildEvent;
  }
}

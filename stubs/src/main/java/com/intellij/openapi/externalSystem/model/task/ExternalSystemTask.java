// Stand-in for the host platform's ExternalSystemTask: a running task of an external system, known by its id.
package com.intellij.openapi.externalSystem.model.task;

import org.jetbrains.annotations.NotNull;

public interface ExternalSystemTask {
  @NotNull ExternalSystemTaskId getId();
}

// Stand-in for the host platform's ExternalSystemTaskNotificationListener: the life cycle of external system tasks.
package com.intellij.openapi.externalSystem.model.task;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ExternalSystemTaskNotificationListener {
  default void onStart(@NotNull ExternalSystemTaskId id, @Nullable String workingDir) {
  }

  default void onStatusChange(@NotNull ExternalSystemTaskNotificationEvent event) {
  }

  default void onTaskOutput(@NotNull ExternalSystemTaskId id, @NotNull String text, boolean stdOut) {
  }

  default void onEnd(@NotNull ExternalSystemTaskId id) {
  }

  default void onSuccess(@NotNull ExternalSystemTaskId id) {
  }

  default void onFailure(@NotNull ExternalSystemTaskId id, @NotNull Exception e) {
  }

  default void beforeCancel(@NotNull ExternalSystemTaskId id) {
  }

  default void onCancel(@NotNull ExternalSystemTaskId id) {
  }

  /** Output of the task's process from the given stream; what is not standard output is told as such. */
  default void onTaskOutput(@NotNull ExternalSystemTaskId id, @NotNull String text, @NotNull com.intellij.execution.process.ProcessOutputType processOutputType) {
    onTaskOutput(id, text, processOutputType.isStdout());
  }
}

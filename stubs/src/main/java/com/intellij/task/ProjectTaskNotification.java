// Stand-in for the host platform's ProjectTaskNotification: the old callback told when a project task run finished.
package com.intellij.task;

import org.jetbrains.annotations.NotNull;

public interface ProjectTaskNotification {
  void finished(@NotNull ProjectTaskResult executionResult);
}

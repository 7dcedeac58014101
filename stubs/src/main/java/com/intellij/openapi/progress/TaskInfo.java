// Stand-in for the host platform's TaskInfo: what a progress indicator shows of the task it runs.
package com.intellij.openapi.progress;

public interface TaskInfo {
  @org.jetbrains.annotations.NotNull String getTitle();

  String getCancelText();

  String getCancelTooltipText();

  boolean isCancellable();
}

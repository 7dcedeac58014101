// Stand-in for the host platform's BuildDescriptor: the id, title, working directory and start time of one build run.
package com.intellij.build;

import org.jetbrains.annotations.NotNull;

public interface BuildDescriptor {
  @NotNull Object getId();

  @NotNull String getTitle();

  @NotNull String getWorkingDir();

  long getStartTime();
}

// Stand-in for the host platform's DefaultBuildDescriptor: keeps the id, title, working directory and start time it is given.
package com.intellij.build;

import org.jetbrains.annotations.NotNull;

public class DefaultBuildDescriptor implements BuildDescriptor {
  private final Object myId;
  private final String myTitle;
  private final String myWorkingDir;
  private final long myStartTime;

  public DefaultBuildDescriptor(@NotNull Object id, @NotNull String title, @NotNull String workingDir, long startTime) {
    myId = id;
    myTitle = title;
    myWorkingDir = workingDir;
    myStartTime = startTime;
  }

  @Override
  public @NotNull Object getId() {
    return myId;
  }

  @Override
  public @NotNull String getTitle() {
    return myTitle;
  }

  @Override
  public @NotNull String getWorkingDir() {
    return myWorkingDir;
  }

  @Override
  public long getStartTime() {
    return myStartTime;
  }
}

// Stand-in for the host platform's OutputBuildEventImpl: a piece of a tool's output shown in the Build or Sync view.
package com.intellij.build.events.impl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OutputBuildEventImpl extends AbstractBuildEvent {
  private final boolean myStdOut;

  public OutputBuildEventImpl(@Nullable Object parentId, @NotNull String message, boolean stdOut) {
    super(new Object(), parentId, System.currentTimeMillis(), message);
    myStdOut = stdOut;
  }

  public boolean isStdOut() {
    return myStdOut;
  }
}

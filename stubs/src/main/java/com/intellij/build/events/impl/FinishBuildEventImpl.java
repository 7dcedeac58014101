// Stand-in for the host platform's FinishBuildEventImpl: the event that closes a build run with its result.
package com.intellij.build.events.impl;

import com.intellij.build.events.EventResult;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FinishBuildEventImpl extends AbstractBuildEvent {
  private final EventResult myResult;

  public FinishBuildEventImpl(@NotNull Object id, @Nullable Object parentId, long eventTime, @NotNull String message,
                              @NotNull EventResult result) {
    super(id, parentId, eventTime, message);
    myResult = result;
  }

  public @NotNull EventResult getResult() {
    return myResult;
  }
}

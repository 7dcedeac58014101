// Stand-in for the host platform's FinishEventImpl: the event that closes one step of a build run with its result.
package com.intellij.build.events.impl;

import com.intellij.build.events.EventResult;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FinishEventImpl extends AbstractBuildEvent {
  private final EventResult myResult;

  public FinishEventImpl(@NotNull Object id, @Nullable Object parentId, long eventTime, @NotNull String message,
                         @NotNull EventResult result) {
    super(id, parentId, eventTime, message);
    myResult = result;
  }

  public @NotNull EventResult getResult() {
    return myResult;
  }
}

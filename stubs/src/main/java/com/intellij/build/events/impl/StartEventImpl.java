// Stand-in for the host platform's StartEventImpl: the event that opens one step of a build run.
package com.intellij.build.events.impl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StartEventImpl extends AbstractBuildEvent {
  public StartEventImpl(@NotNull Object id, @Nullable Object parentId, long eventTime, @NotNull String message) {
    super(id, parentId, eventTime, message);
  }
}

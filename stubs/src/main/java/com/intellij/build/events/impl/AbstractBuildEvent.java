// Stand-in for the host platform's AbstractBuildEvent: keeps the id, parent id, time and message of an event.
package com.intellij.build.events.impl;

import com.intellij.build.events.BuildEvent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractBuildEvent implements BuildEvent {
  private final Object myId;
  private final Object myParentId;
  private final long myEventTime;
  private final String myMessage;
  private String myDescription;

  protected AbstractBuildEvent(@NotNull Object id, @Nullable Object parentId, long eventTime, @NotNull String message) {
    myId = id;
    myParentId = parentId;
    myEventTime = eventTime;
    myMessage = message;
  }

  @Override
  public @NotNull Object getId() {
    return myId;
  }

  @Override
  public @Nullable Object getParentId() {
    return myParentId;
  }

  @Override
  public long getEventTime() {
    return myEventTime;
  }

  @Override
  public @NotNull String getMessage() {
    return myMessage;
  }

  @Override
  public @Nullable String getDescription() {
    return myDescription;
  }

  public void setDescription(@Nullable String description) {
    myDescription = description;
  }
}

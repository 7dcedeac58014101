// Stand-in for the host platform's BuildEvent: one event of a build run shown in the Build view.
package com.intellij.build.events;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface BuildEvent {
  @NotNull Object getId();

  @Nullable Object getParentId();

  long getEventTime();

  @NotNull String getMessage();

  @Nullable String getDescription();
}

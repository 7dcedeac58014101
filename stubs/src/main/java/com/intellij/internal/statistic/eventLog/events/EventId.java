// Stand-in for the host platform's EventId: a usage-statistics event without fields. Logging records
// nothing here (no statistics are sent).
package com.intellij.internal.statistic.eventLog.events;

import com.intellij.internal.statistic.eventLog.EventLogGroup;
import org.jetbrains.annotations.NotNull;

public class EventId {
  private final EventLogGroup group;
  private final String eventId;

  public EventId(@NotNull EventLogGroup group, @NotNull String eventId) {
    this.group = group;
    this.eventId = eventId;
  }

  public @NotNull String getEventId() {
    return eventId;
  }

  public void log() {
  }

  public void log(@org.jetbrains.annotations.Nullable com.intellij.openapi.project.Project project) {
  }
}

// Stand-in for the host platform's EventId1: a usage-statistics event with one field. Logging records
// nothing here (no statistics are sent).
package com.intellij.internal.statistic.eventLog.events;

import com.intellij.internal.statistic.eventLog.EventLogGroup;
import org.jetbrains.annotations.NotNull;

public class EventId1<T> {
  private final EventLogGroup group;
  private final String eventId;
  private final EventField<T> field;

  public EventId1(@NotNull EventLogGroup group, @NotNull String eventId, @NotNull EventField<T> field) {
    this.group = group;
    this.eventId = eventId;
    this.field = field;
  }

  public @NotNull String getEventId() {
    return eventId;
  }

  public void log(T value) {
  }

  public @NotNull com.intellij.internal.statistic.beans.MetricEvent metric(T value) {
    java.util.Map<String, Object> data = new java.util.HashMap<>();
    data.put(field.getName(), value);
    return new com.intellij.internal.statistic.beans.MetricEvent(eventId, data);
  }

  public void log(@org.jetbrains.annotations.Nullable com.intellij.openapi.project.Project project, T value) {
  }
}

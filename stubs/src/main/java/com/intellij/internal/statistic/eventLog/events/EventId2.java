// Stand-in for the host platform's EventId2: a usage-statistics event with two fields. Logging keeps the
// event in its group (no statistics are sent).
package com.intellij.internal.statistic.eventLog.events;

import com.intellij.internal.statistic.eventLog.EventLogGroup;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EventId2<T1, T2> {
  private final EventLogGroup group;
  private final String eventId;
  private final EventField<T1> field1;
  private final EventField<T2> field2;

  public EventId2(@NotNull EventLogGroup group, @NotNull String eventId, @NotNull EventField<T1> field1, @NotNull EventField<T2> field2) {
    this.group = group;
    this.eventId = eventId;
    this.field1 = field1;
    this.field2 = field2;
  }

  /**
   * This overload drops the event, unlike the one below that keeps it in the group; the platform
   * logs both.
   */
  public void log(@Nullable com.intellij.openapi.project.Project project, T1 value1, T2 value2) {
  }

  public void log(T1 value1, T2 value2) {
    group.logged(metric(value1, value2));
  }

  public @NotNull com.intellij.internal.statistic.beans.MetricEvent metric(T1 value1, T2 value2) {
    java.util.Map<String, Object> data = new java.util.HashMap<>();
    data.put(field1.getName(), value1);
    data.put(field2.getName(), value2);
    return new com.intellij.internal.statistic.beans.MetricEvent(eventId, data);
  }
}

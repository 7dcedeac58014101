// Stand-in for the host platform's VarargEventId: a usage-statistics event whose registered fields are
// given as pairs. Logging records nothing here (no statistics are sent).
package com.intellij.internal.statistic.eventLog.events;

import com.intellij.internal.statistic.beans.MetricEvent;
import com.intellij.internal.statistic.eventLog.EventLogGroup;
import org.jetbrains.annotations.NotNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VarargEventId {
  private final EventLogGroup group;
  private final String eventId;
  private final List<EventField<?>> fields;

  public VarargEventId(@NotNull EventLogGroup group, @NotNull String eventId, @NotNull List<EventField<?>> fields) {
    this.group = group;
    this.eventId = eventId;
    this.fields = fields;
  }

  public @NotNull MetricEvent metric(@NotNull EventPair<?>... pairs) {
    Map<String, Object> data = new HashMap<>();
    for (EventPair<?> pair : pairs) {
      data.put(pair.getField().getName(), pair.getData());
    }
    return new MetricEvent(eventId, data);
  }

  /** Sends the event with its field values; no statistics are sent here. */
  public void log(@NotNull EventPair<?>... pairs) {
  }
}

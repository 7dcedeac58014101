// Stand-in for the host platform's MetricEvent: one value of a usage-statistics state collector.
package com.intellij.internal.statistic.beans;

import com.intellij.internal.statistic.eventLog.FeatureUsageData;
import org.jetbrains.annotations.NotNull;

import java.util.Objects;
import java.util.Map;

/**
 * Pairs an event id with its feature data; equality, hashing and the text form all use the map
 * that the data's build returns.
 */
public final class MetricEvent {
  private final String eventId;
  private final FeatureUsageData data;

  public MetricEvent(@NotNull String eventId, @NotNull FeatureUsageData data) {
    this.eventId = eventId;
    this.data = data;
  }

  public @NotNull String getEventId() {
    return eventId;
  }

  public @NotNull FeatureUsageData getData() {
    return data;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof MetricEvent other && eventId.equals(other.eventId) && data.build().equals(other.data.build());
  }

  @Override
  public int hashCode() {
    return Objects.hash(eventId, data.build());
  }

  public MetricEvent(@NotNull String eventId, @NotNull Map<String, Object> data) {
    this(eventId, new FeatureUsageData());
    this.data.build().putAll(data);
  }

  @Override
  public String toString() {
    return eventId + data.build();
  }
}

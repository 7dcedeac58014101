// Stand-in for the host platform's MetricEvent: one state metric of a usage-statistics group.
package com.intellij.internal.statistic.beans;

import org.jetbrains.annotations.NotNull;

import java.util.Map;

public final class MetricEvent {
  private final String myEventId;
  private final Map<String, Object> myData;

  public MetricEvent(@NotNull String eventId, @NotNull Map<String, Object> data) {
    myEventId = eventId;
    myData = data;
  }

  public @NotNull String getEventId() {
    return myEventId;
  }

  public @NotNull Map<String, Object> getData() {
    return myData;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof MetricEvent && ((MetricEvent)o).myEventId.equals(myEventId) && ((MetricEvent)o).myData.equals(myData);
  }

  @Override
  public int hashCode() {
    return myEventId.hashCode() * 31 + myData.hashCode();
  }

  @Override
  public String toString() {
    return myEventId + myData;
  }
}

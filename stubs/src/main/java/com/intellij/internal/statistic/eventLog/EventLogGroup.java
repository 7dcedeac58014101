// Stand-in for the host platform's EventLogGroup: a named, versioned group of usage-statistics events.
package com.intellij.internal.statistic.eventLog;

import com.intellij.internal.statistic.eventLog.events.EventField;
import com.intellij.internal.statistic.eventLog.events.EventId;
import com.intellij.internal.statistic.eventLog.events.EventId1;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public class EventLogGroup {
  private final String id;
  private final int version;
  private final List<String> events = new ArrayList<>();

  public EventLogGroup(@NotNull String id, int version) {
    this.id = id;
    this.version = version;
  }

  /** A group with the recorder that sends it and a description for the statistics scheme (neither is used here). */
  public EventLogGroup(@NotNull String id, int version, @NotNull String recorder, @NotNull String description) {
    // Recorder and description are dropped here; the platform's group keeps the recorder, which
    // picks the log its events go to.
    this(id, version);
  }

  public @NotNull String getId() {
    return id;
  }

  public int getVersion() {
    return version;
  }

  public @NotNull List<String> getEvents() {
    return events;
  }

  public @NotNull EventId registerEvent(@NotNull String eventId) {
    events.add(eventId);
    return new EventId(this, eventId);
  }

  public @NotNull EventId registerEvent(@NotNull String eventId, @NotNull String description) {
    return registerEvent(eventId);
  }

  public <T> @NotNull EventId1<T> registerEvent(@NotNull String eventId, @NotNull EventField<T> field, @NotNull String description) {
    return registerEvent(eventId, field);
  }

  public <T1, T2> @NotNull com.intellij.internal.statistic.eventLog.events.EventId2<T1, T2> registerEvent(
    @NotNull String eventId, @NotNull EventField<T1> field1, @NotNull EventField<T2> field2, @NotNull String description) {
    return registerEvent(eventId, field1, field2);
  }

  /** An activity of the group: its start and finish events are registered as "ACTIVITY.started" and "ACTIVITY.finished". */
  public @NotNull com.intellij.internal.statistic.IdeActivityDefinition registerIdeActivity(@NotNull String activityName) {
    events.add(activityName + ".started");
    events.add(activityName + ".finished");
    return new com.intellij.internal.statistic.IdeActivityDefinition(this, activityName);
  }

  public <T> @NotNull EventId1<T> registerEvent(@NotNull String eventId, @NotNull EventField<T> field) {
    events.add(eventId);
    return new EventId1<>(this, eventId, field);
  }

  public <T1, T2> @NotNull com.intellij.internal.statistic.eventLog.events.EventId2<T1, T2> registerEvent(
    @NotNull String eventId, @NotNull EventField<T1> field1, @NotNull EventField<T2> field2) {
    events.add(eventId);
    return new com.intellij.internal.statistic.eventLog.events.EventId2<>(this, eventId, field1, field2);
  }

  public <T1, T2, T3> @NotNull com.intellij.internal.statistic.eventLog.events.EventId3<T1, T2, T3> registerEvent(
    @NotNull String eventId, @NotNull EventField<T1> field1, @NotNull EventField<T2> field2, @NotNull EventField<T3> field3) {
    events.add(eventId);
    return new com.intellij.internal.statistic.eventLog.events.EventId3<>(this, eventId, field1, field2, field3);
  }

  public @NotNull com.intellij.internal.statistic.eventLog.events.VarargEventId registerVarargEvent(
    @NotNull String eventId, @NotNull EventField<?>... fields) {
    events.add(eventId);
    return new com.intellij.internal.statistic.eventLog.events.VarargEventId(this, eventId, java.util.List.of(fields));
  }

  private final List<com.intellij.internal.statistic.beans.MetricEvent> loggedEvents = new java.util.concurrent.CopyOnWriteArrayList<>();

  /** Keeps an event logged through one of the group's events; nothing is sent. */
  public void logged(@NotNull com.intellij.internal.statistic.beans.MetricEvent event) {
    loggedEvents.add(event);
  }

  /** The events logged so far, oldest first. */
  public @NotNull List<com.intellij.internal.statistic.beans.MetricEvent> getLoggedEvents() {
    return loggedEvents;
  }
}

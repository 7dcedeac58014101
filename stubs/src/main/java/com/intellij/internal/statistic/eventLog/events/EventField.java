// Stand-in for the host platform's EventField: one named field of a usage-statistics event.
package com.intellij.internal.statistic.eventLog.events;

import org.jetbrains.annotations.NotNull;

public abstract class EventField<T> {
  public abstract @NotNull String getName();

  /** The field with a value, as an event sends it. */
  public @NotNull EventPair<T> with(T data) {
    return new EventPair<>(this, data);
  }
}

// Stand-in for the host platform's EventPair: one field of a usage-statistics event with its value.
package com.intellij.internal.statistic.eventLog.events;

import org.jetbrains.annotations.NotNull;

public class EventPair<T> {
  private final EventField<T> field;
  private final T data;

  public EventPair(@NotNull EventField<T> field, T data) {
    this.field = field;
    this.data = data;
  }

  public @NotNull EventField<T> getField() {
    return field;
  }

  public T getData() {
    return data;
  }
}

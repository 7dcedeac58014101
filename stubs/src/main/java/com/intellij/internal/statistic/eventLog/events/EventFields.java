// Stand-in for the host platform's EventFields: factories of usage-statistics event fields.
package com.intellij.internal.statistic.eventLog.events;

import org.jetbrains.annotations.NotNull;

public final class EventFields {
  private EventFields() {
  }

  public static @NotNull BooleanEventField Boolean(@NotNull String name) {
    return new BooleanEventField(name);
  }
}

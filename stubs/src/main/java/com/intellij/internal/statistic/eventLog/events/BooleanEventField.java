// Stand-in for the host platform's BooleanEventField: a boolean field of a usage-statistics event.
package com.intellij.internal.statistic.eventLog.events;

import org.jetbrains.annotations.NotNull;

public class BooleanEventField extends EventField<Boolean> {
  private final String name;

  public BooleanEventField(@NotNull String name) {
    this.name = name;
  }

  @Override
  public @NotNull String getName() {
    return name;
  }
}

// Stand-in for the host platform's IntEventField: an integer field of a usage-statistics event.
package com.intellij.internal.statistic.eventLog.events;

import org.jetbrains.annotations.NotNull;

public class IntEventField extends EventField<Integer> {
  private final String name;

  public IntEventField(@NotNull String name) {
    this.name = name;
  }

  @Override
  public @NotNull String getName() {
    return name;
  }
}

// Stand-in for the host platform's LongEventField: a long integer field of a usage-statistics event.
package com.intellij.internal.statistic.eventLog.events;

import org.jetbrains.annotations.NotNull;

public class LongEventField extends EventField<Long> {
  private final String name;

  public LongEventField(@NotNull String name) {
    this.name = name;
  }

  @Override
  public @NotNull String getName() {
    return name;
  }
}

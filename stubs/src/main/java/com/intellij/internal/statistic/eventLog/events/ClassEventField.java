// Stand-in for the host platform's ClassEventField: a class-name field of a usage-statistics event.
package com.intellij.internal.statistic.eventLog.events;

import org.jetbrains.annotations.NotNull;

public class ClassEventField extends EventField<Class<?>> {
  private final String name;

  public ClassEventField(@NotNull String name) {
    this.name = name;
  }

  @Override
  public @NotNull String getName() {
    return name;
  }
}

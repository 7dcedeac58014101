// Stand-in for the host platform's EnumEventField: an enum field of a usage-statistics event, logged
// by constant name.
package com.intellij.internal.statistic.eventLog.events;

import org.jetbrains.annotations.NotNull;

public class EnumEventField<T extends Enum<T>> extends EventField<T> {
  private final String name;
  private final Class<T> enumClass;

  public EnumEventField(@NotNull String name, @NotNull Class<T> enumClass) {
    this.name = name;
    this.enumClass = enumClass;
  }

  @Override
  public @NotNull String getName() {
    return name;
  }

  public @NotNull Class<T> getEnumClass() {
    return enumClass;
  }
}

// Stand-in for the host platform's StringEventField: a string field with its allowed values.
package com.intellij.internal.statistic.eventLog.events;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public class StringEventField extends EventField<String> {
  private final String name;
  private final List<String> allowedValues;

  public StringEventField(@NotNull String name, @NotNull List<String> allowedValues) {
    this.name = name;
    this.allowedValues = allowedValues;
  }

  @Override
  public @NotNull String getName() {
    return name;
  }

  public @NotNull List<String> getAllowedValues() {
    return allowedValues;
  }
}

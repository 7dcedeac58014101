// Stand-in for the host platform's StringListEventField: a field holding a list of strings, each one of the allowed values.
package com.intellij.internal.statistic.eventLog.events;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public class StringListEventField extends EventField<List<String>> {
  private final String name;
  private final List<String> allowedValues;

  public StringListEventField(@NotNull String name, @NotNull List<String> allowedValues) {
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

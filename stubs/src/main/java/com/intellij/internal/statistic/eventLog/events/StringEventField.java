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

  /** A field whose values are checked by the rule its subclass gives. */
  public StringEventField(@NotNull String name) {
    this(name, List.of());
  }

  /** The values or patterns an event's value must match. */
  public @NotNull List<String> getValidationRule() {
    return allowedValues;
  }

  @Override
  public @NotNull String getName() {
    return name;
  }

  public @NotNull List<String> getAllowedValues() {
    return allowedValues;
  }
}

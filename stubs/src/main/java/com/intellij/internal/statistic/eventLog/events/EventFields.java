// Stand-in for the host platform's EventFields: factories of usage-statistics event fields.
package com.intellij.internal.statistic.eventLog.events;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public final class EventFields {
  private EventFields() {
  }

  public static @NotNull BooleanEventField Boolean(@NotNull String name) {
    return new BooleanEventField(name);
  }

  public static @NotNull StringEventField String(@NotNull String name, @NotNull List<String> allowedValues) {
    return new StringEventField(name, allowedValues);
  }

  public static <T extends Enum<T>> @NotNull EnumEventField<T> Enum(@NotNull String name, @NotNull Class<T> enumClass) {
    return new EnumEventField<>(name, enumClass);
  }

  public static @NotNull ClassEventField Class(@NotNull String name) {
    return new ClassEventField(name);
  }

  public static @NotNull StringListEventField StringList(@NotNull String name, @NotNull List<String> allowedValues) {
    return new StringListEventField(name, allowedValues);
  }

  public static @NotNull IntEventField Int(@NotNull String name) {
    return new IntEventField(name);
  }

  public static <T extends Enum<T>> @NotNull EnumEventField<T> Enum(@NotNull String name, @NotNull Class<T> enumClass,
                                                                   @NotNull kotlin.jvm.functions.Function1<? super T, String> transform) {
    // The transform, which the platform applies to turn each constant into its logged text, is
    // ignored here.
    return new EnumEventField<>(name, enumClass);
  }

  public static @NotNull LongEventField Long(@NotNull String name) {
    return new LongEventField(name);
  }

  public static final @NotNull BooleanEventField Enabled = new BooleanEventField("enabled");

  public static final @NotNull StringEventField AnonymizedPath = new StringEventField("file_path", List.of());

  /**
   * A plain integer field here; the platform's field rounds each logged value, which this stub
   * does not.
   */
  public static @NotNull IntEventField RoundedInt(@NotNull String name) {
    return new IntEventField(name);
  }

  /** An integer field whose values are logged rounded on a logarithmic scale; the description is for the statistics scheme. */
  public static @NotNull IntEventField LogarithmicInt(@NotNull String name, @NotNull String description) {
    return new IntEventField(name);
  }

  public static <T extends Enum<T>> @NotNull EnumEventField<T> Enum(@NotNull String name, @NotNull Class<T> enumClass,
                                                                   @NotNull String description) {
    return new EnumEventField<>(name, enumClass);
  }
}

/*
 * Logs a usage-statistics event each time symbol tables are built, recording the build mode, the
 * exact duration, a coarse duration bucket, and the file and table counts. Callers use
 * logSymbolBuilt, which works out the bucket with toDurationGroup and sends all five values on the
 * one "built" event of the "oc.symbols" group. The bucket field lists validation patterns that
 * match the strings the bucket function returns.
 */
package com.jetbrains.cidr.lang.symbols.symtable;

import com.intellij.internal.statistic.eventLog.EventLogGroup;
import com.intellij.internal.statistic.eventLog.events.EnumEventField;
import com.intellij.internal.statistic.eventLog.events.EventField;
import com.intellij.internal.statistic.eventLog.events.EventFields;
import com.intellij.internal.statistic.eventLog.events.EventPair;
import com.intellij.internal.statistic.eventLog.events.IntEventField;
import com.intellij.internal.statistic.eventLog.events.LongEventField;
import com.intellij.internal.statistic.eventLog.events.StringEventField;
import com.intellij.internal.statistic.eventLog.events.VarargEventId;
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class OCIndexingStatisticsCollector extends CounterUsagesCollector {
  public static final EventLogGroup GROUP = new EventLogGroup("oc.symbols", 2);

  @Override
  public EventLogGroup getGroup() {
    return GROUP;
  }

  public static final EnumEventField<OCSymbolTablesBuildingActivity.Mode> MODE_FIELD =
    EventFields.Enum("mode", OCSymbolTablesBuildingActivity.Mode.class);

  public static final LongEventField DURATION_FIELD = EventFields.Long("duration_ms");
  /**
   * Holds the toDurationGroup result for the same duration, with its accepted formats set by
   * DurationGroupField.
   */
  public static final StringEventField DURATION_GROUPED_FIELD = new DurationGroupField("duration_group");
  public static final IntEventField FILES_FIELD = EventFields.Int("files");
  public static final IntEventField TABLES_FIELD = EventFields.Int("tables");

  /**
   * These five fields form the event's schema, and logSymbolBuilt sets a value for each one.
   */
  public static final VarargEventId SYMBOLS_BUILT_EVENT = GROUP.registerVarargEvent("built",
                                                                                   new EventField[]{
                                                                                     MODE_FIELD,
                                                                                     DURATION_FIELD,
                                                                                     DURATION_GROUPED_FIELD,
                                                                                     FILES_FIELD,
                                                                                     TABLES_FIELD});

  public static void logSymbolBuilt(
    @NotNull OCSymbolTablesBuildingActivity.Mode mode,
    long durationMillis,
    int files,
    int tables) {
    SYMBOLS_BUILT_EVENT.log(new EventPair[]{
      MODE_FIELD.with(mode),
      DURATION_FIELD.with(durationMillis),
      DURATION_GROUPED_FIELD.with(toDurationGroup(durationMillis)),
      FILES_FIELD.with(files),
      TABLES_FIELD.with(tables)
    });
  }

  @NotNull
  private static String toDurationGroup(long durationMillis) {
    // Integer division rounds down, so 9999 ms becomes 9 s and lands in "<10s", as does any
    // negative duration.
    long sec = durationMillis / 1000;
    if (sec < 10) return "<" + "10s";
    // Rounds down to whole tens of seconds, so 47 s gives "40s+".
    if (sec < 60) return (sec / 10 * 10) + "s+";
    long min = sec / 60;
    // Covers one to four whole minutes, so 150 s gives 2 and "2m+".
    if (min < 5) return min + "m+";
    // Rounds down to a multiple of five, so 17 min gives ">15m", while 30 min or more falls
    // through to ">30m".
    if (min < 30) return ">" + (min / 5 * 5) + "m";
    return ">" + "30m";
  }

  private static class DurationGroupField extends StringEventField {
    private DurationGroupField(@NotNull String name) {
      super(name);
    }

    @NotNull
    @Override
    public List<String> getValidationRule() {
      // Each pattern matches one shape that toDurationGroup returns, so every bucket string it
      // builds passes validation.
      return List.of("<{regexp#integer}s", "{regexp#integer}s+", "{regexp#integer}m+", ">{regexp#integer}m");
    }
  }
}

// Stand-in for the host platform's DateFormatUtil: dates in the short format of the default locale.
package com.intellij.util.text;

import org.jetbrains.annotations.NotNull;

import java.text.DateFormat;
import java.util.Date;

public final class DateFormatUtil {
  private DateFormatUtil() {
  }

  public static @NotNull String formatDate(@NotNull Date date) {
    return DateFormat.getDateInstance(DateFormat.SHORT).format(date);
  }

  public static @NotNull String formatDate(long time) {
    return formatDate(new Date(time));
  }

  public static @NotNull String formatTimeWithSeconds(long time) {
    return DateFormat.getTimeInstance(DateFormat.MEDIUM).format(new Date(time));
  }
}

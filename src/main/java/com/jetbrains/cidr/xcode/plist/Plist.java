package com.jetbrains.cidr.xcode.plist;

import com.jetbrains.cidr.xcode.Dictionary;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The root dictionary of a property list (and every dictionary read from one).
 */
public class Plist extends Dictionary {
  /**
   * An empty plist that is only read, never modified.
   */
  public static final Plist EMPTY_PLIST = new Plist(Collections.emptyMap());

  /**
   * The form of plist dates: ISO 8601 in UTC, e.g. 2024-01-31T12:00:00Z.
   */
  public static final DateFormat XCODE_DATE_FORMAT = createDateFormat();

  public Plist() {
    super();
  }

  public Plist(@NotNull Map<String, ?> attributes) {
    super(attributes);
  }

  @NotNull
  private static DateFormat createDateFormat() {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format;
  }

  /**
   * The date written in plist form, or null when the text is not such a date.
   */
  @Nullable
  public static Date parseDate(@NotNull String text) {
    synchronized (XCODE_DATE_FORMAT) {
      try {
        return XCODE_DATE_FORMAT.parse(text.trim());
      }
      catch (ParseException e) {
        return null;
      }
    }
  }
}

package com.jetbrains.cidr.xcode.frameworks.buildSystem;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

import java.util.Locale;

/**
 * The value formats of build settings and template macros ({@code $(PRODUCT_NAME:identifier)}, {@code ___PACKAGENAME:rfc1034identifier___}).
 */
public final class BuildSettingFormat {
  @NonNls public static final String IDENTIFIER = "identifier";
  @NonNls public static final String C99_EXT_IDENTIFIER = "c99extidentifier";
  @NonNls public static final String RFC1034_IDENTIFIER = "rfc1034identifier";
  @NonNls public static final String XML = "xml";
  @NonNls public static final String LOWER = "lower";
  @NonNls public static final String UPPER = "upper";

  private BuildSettingFormat() {
  }

  /**
   * Replaces every character that may not stand in the identifier with the replacement: letters, digits and the
   * replacement itself stay, a dot stays unless {@code escapeDots}, a non-ASCII letter stays only if {@code keepNonAscii}.
   * A C identifier (replacement '_') must not start with a digit, so one is put before a leading digit.
   */
  @NotNull
  public static String escape(@NotNull String value, char replacement, boolean escapeDots, boolean keepNonAscii) {
    StringBuilder result = new StringBuilder(value.length() + 1);
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      boolean ascii = c < 128;
      boolean keep = c == replacement
                     || (c == '.' && !escapeDots)
                     || (Character.isLetterOrDigit(c) && (ascii || keepNonAscii));
      result.append(keep ? c : replacement);
    }
    if (replacement == '_' && result.length() > 0 && Character.isDigit(result.charAt(0))) {
      result.insert(0, '_');
    }
    return result.toString();
  }

  /**
   * The value in the named format; an unknown format leaves the value as it is.
   */
  @NotNull
  public static String convert(@NotNull String value, @NotNull String format) {
    switch (format.toLowerCase(Locale.ROOT)) {
      case IDENTIFIER:
      case C99_EXT_IDENTIFIER:
        return escape(value, '_', true, false);
      case RFC1034_IDENTIFIER:
        return escape(value, '-', true, false);
      case XML:
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
      case LOWER:
        return value.toLowerCase(Locale.ROOT);
      case UPPER:
        return value.toUpperCase(Locale.ROOT);
      default:
        return value;
    }
  }
}

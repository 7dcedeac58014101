package com.jetbrains.cidr;

import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Version;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A tool's version: the number read from its output, and the text it was read from.
 */
public class ToolVersion {
  public final @NotNull Version versionNumber;
  public final @NotNull @NlsSafe String displayVersion;

  public ToolVersion(@NotNull Version versionNumber) {
    this(versionNumber, versionNumber.toString());
  }

  public ToolVersion(@NotNull Version versionNumber, @NotNull String displayVersion) {
    this.versionNumber = versionNumber;
    this.displayVersion = displayVersion;
  }

  /** A version whose number is unknown (0.0.0), shown as the given text. */
  public static @NotNull ToolVersion createUnknown(@NotNull String displayVersion) {
    return new ToolVersion(new Version(0, 0, 0), displayVersion);
  }

  public boolean isUnknown() {
    return versionNumber.major == 0 && versionNumber.minor == 0 && versionNumber.bugfix == 0;
  }

  /**
   * Finds the pattern in the text; its first group is the dotted number. A text the pattern does not
   * match, or whose number does not parse, gives an unknown version shown as the text.
   */
  public static @NotNull ToolVersion parse(@NotNull String text, @NotNull Pattern pattern) {
    return parse(text, new Pattern[]{pattern});
  }

  /** As {@link #parse(String, Pattern)}, with the first pattern that matches. */
  public static @NotNull ToolVersion parse(@NotNull String text, @Nullable Pattern @NotNull [] patterns) {
    for (Pattern pattern : patterns) {
      if (pattern == null) continue;
      Matcher matcher = pattern.matcher(text);
      if (!matcher.find()) continue;
      String number = matcher.groupCount() >= 1 ? matcher.group(1) : matcher.group();
      Version version = number == null ? null : Version.parseVersion(number);
      if (version != null) return new ToolVersion(version, text.trim());
    }
    return createUnknown(text.trim());
  }

  /** The number alone, without trailing zero parts beyond major.minor. */
  public @NotNull String toCompactString() {
    return versionNumber.bugfix == 0 ? versionNumber.major + "." + versionNumber.minor : versionNumber.toString();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof ToolVersion that)) return false;
    return versionNumber.equals(that.versionNumber) && displayVersion.equals(that.displayVersion);
  }

  @Override
  public int hashCode() {
    return Objects.hash(versionNumber, displayVersion);
  }

  @Override
  public String toString() {
    return displayVersion;
  }
}

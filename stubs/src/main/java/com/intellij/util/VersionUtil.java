// Stand-in for the host platform's VersionUtil: reads a version out of text.
package com.intellij.util;

import com.intellij.openapi.util.Version;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class VersionUtil {
  /** The version in the first group of the first pattern that matches the text, or null. */
  public static @Nullable Version parseVersion(@NotNull String text, Pattern @NotNull ... patterns) {
    for (Pattern pattern : patterns) {
      Matcher matcher = pattern.matcher(text);
      if (matcher.find() && matcher.groupCount() >= 1 && matcher.group(1) != null) {
        return Version.parseVersion(matcher.group(1));
      }
    }
    return null;
  }
}

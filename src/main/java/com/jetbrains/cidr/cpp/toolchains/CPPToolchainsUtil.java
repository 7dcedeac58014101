/*
 * Validates a tool version against a supported range and formats versions for messages. The
 * checkVersion overloads funnel into the five-argument form, which returns null when the version
 * fits and otherwise a localized message naming the bounds through toWildcardString.
 * compareVersions does the bound tests, and preparePath normalizes user-entered paths.
 */
package com.jetbrains.cidr.cpp.toolchains;

import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Version;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.cidr.ToolVersion;
import com.jetbrains.cidr.cpp.ToolchainsBundle;

import java.util.regex.Pattern;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.PropertyKey;

public class CPPToolchainsUtil {
  /**
   * Each line is tried separately because of MULTILINE; group 1 holds the dotted number after a
   * prefix of letters, digits, parentheses and spaces, e.g. "cmake version 3.22.1" gives "3.22.1".
   */
  public static final Pattern VERSION_PATTERN = Pattern.compile("^[a-zA-Z() \\d]*([\\d]+\\.[\\d]+\\.?[\\d]*).*", Pattern.MULTILINE);

  @Nls
  public static @Nullable String checkVersion(final @NotNull Version min,
                                              final @NotNull Version max,
                                              final @NotNull ToolVersion toolVersion) {
    return checkVersion(min, max, toolVersion.versionNumber);
  }

  @Nls
  public static @Nullable String checkVersion(final @NotNull Version min,
                                              final @NotNull Version max,
                                              final @Nullable Version version) {
    // Uses the default bundle keys for the single-version and range messages.
    return checkVersion(min, max, version, "settings.select.UnsupportedVersion", "settings.select.UnsupportedVersion.range");
  }

  @Nls
  public static @Nullable String checkVersion(final @NotNull Version min,
                                              final @NotNull Version max,
                                              final @Nullable Version version,
                                              @PropertyKey(resourceBundle = "messages.ToolchainsBundle")
                                              final @NotNull String singleVersionMessageKey,
                                              @PropertyKey(resourceBundle = "messages.ToolchainsBundle")
                                              final @NotNull String versionRangeMessage) {
    // A null version always fails; otherwise compareVersions(min, version) < 0 means below min,
    // and compareVersions(max, version) > 0 means above max.
    if (version == null || compareVersions(min, version) < 0 || compareVersions(max, version) > 0) {
      // Equal bounds pick the single-version key; a null version is passed to the message as is.
      return min.equals(max)
             ? ToolchainsBundle.message(singleVersionMessageKey, version, toWildcardString(min))
             : ToolchainsBundle.message(versionRangeMessage, version, toWildcardString(min), toWildcardString(max));
    }
    return null;
  }

  @NlsSafe
  public static @NotNull String toWildcardString(final @NotNull Version version) {
    final StringBuilder builder = new StringBuilder();
    builder.append(version.major);
    // Unset parts are -1: minor 10 with bugfix -1 gives "3.10.x", and minor -1 gives "3.x".
    if (version.minor != -1) {
      builder.append(".").append(version.minor);
      if (version.bugfix != -1) {
        builder.append(".").append(version.bugfix);
      } else {
        builder.append(".x");
      }
    } else {
      builder.append(".x");
    }
    return builder.toString();
  }

  public static int compareVersions(final @NotNull Version baseline, final @NotNull Version version) {
    // Turns each -1 baseline part into null before comparing the version against it.
    return version.compareTo(baseline.major == -1 ? null : baseline.major,
                             baseline.minor == -1 ? null : baseline.minor,
                             baseline.bugfix == -1 ? null : baseline.bugfix);
  }
  
  public static @NlsSafe @Nullable String preparePath(final @Nullable String path) {
    // Trims first, so null, empty or whitespace-only input becomes null.
    return StringUtil.nullize(StringUtil.trim(path), true);
  }
}

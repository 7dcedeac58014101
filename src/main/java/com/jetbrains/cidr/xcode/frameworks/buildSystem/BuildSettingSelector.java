package com.jetbrains.cidr.xcode.frameworks.buildSystem;

import com.jetbrains.apple.sdk.ArchitectureValue;
import com.jetbrains.cidr.xcode.frameworks.AppleSdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Decides which conditional build settings apply: a key {@code NAME[sdk=iphoneos*][arch=arm64]}
 * applies when each of its conditions names a value the selector holds (a trailing {@code *} matches
 * any rest). A condition on a parameter the selector doesn't hold does not apply.
 */
public final class BuildSettingSelector {
  @NonNls private static final String SDK = "sdk";
  @NonNls private static final String ARCH = "arch";

  @NotNull private final Map<String, List<String>> myValues;

  private BuildSettingSelector(@NotNull Map<String, List<String>> values) {
    myValues = values;
  }

  @NotNull
  public static BuildSettingSelector sdk(@Nullable AppleSdk sdk) {
    Map<String, List<String>> values = new HashMap<>();
    if (sdk != null) values.put(SDK, List.of(sdk.getName()));
    return new BuildSettingSelector(values);
  }

  @NotNull
  public static BuildSettingSelector arch(@Nullable List<ArchitectureValue> architectures) {
    Map<String, List<String>> values = new HashMap<>();
    if (architectures != null && !architectures.isEmpty()) {
      List<String> ids = new ArrayList<>();
      for (ArchitectureValue each : architectures) ids.add(each.getId());
      values.put(ARCH, ids);
    }
    return new BuildSettingSelector(values);
  }

  @NotNull
  public BuildSettingSelector and(@NotNull BuildSettingSelector other) {
    Map<String, List<String>> values = new HashMap<>(myValues);
    values.putAll(other.myValues);
    return new BuildSettingSelector(values);
  }

  /**
   * The setting name of a key without its conditions.
   */
  @NotNull
  public static String getBaseName(@NotNull String key) {
    int bracket = key.indexOf('[');
    return bracket < 0 ? key : key.substring(0, bracket);
  }

  /**
   * Whether all conditions of the key ({@code [param=pattern]...}) hold; true for a key without any.
   */
  public boolean matches(@NotNull String key) {
    int pos = key.indexOf('[');
    while (pos >= 0) {
      int end = key.indexOf(']', pos);
      if (end < 0) return false;
      String condition = key.substring(pos + 1, end);
      int eq = condition.indexOf('=');
      if (eq < 0) return false;
      List<String> values = myValues.get(condition.substring(0, eq).trim());
      if (values == null || !matchesAny(condition.substring(eq + 1).trim(), values)) return false;
      pos = key.indexOf('[', end);
    }
    return true;
  }

  private static boolean matchesAny(@NotNull String pattern, @NotNull List<String> values) {
    for (String value : values) {
      if (pattern.endsWith("*") ? value.startsWith(pattern.substring(0, pattern.length() - 1)) : pattern.equals(value)) {
        return true;
      }
    }
    return false;
  }
}

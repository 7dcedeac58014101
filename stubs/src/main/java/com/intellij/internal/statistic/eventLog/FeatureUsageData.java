// Stand-in for the host platform's FeatureUsageData: the fields of one usage-statistics event.
package com.intellij.internal.statistic.eventLog;

import org.jetbrains.annotations.NotNull;

import java.util.LinkedHashMap;
import java.util.Map;

public final class FeatureUsageData {
  private final Map<String, Object> data = new LinkedHashMap<>();

  public @NotNull FeatureUsageData addData(@NotNull String key, @NotNull String value) {
    data.put(key, value);
    return this;
  }

  public @NotNull FeatureUsageData addData(@NotNull String key, boolean value) {
    data.put(key, value);
    return this;
  }

  public @NotNull FeatureUsageData addData(@NotNull String key, int value) {
    data.put(key, value);
    return this;
  }

  public @NotNull Map<String, Object> build() {
    return data;
  }

  /** Records a version given as text under "version", keeping its major and minor numbers ("unknown" when it has none). */
  public @NotNull FeatureUsageData addVersionByString(@org.jetbrains.annotations.Nullable String version) {
    java.util.regex.Matcher m = version == null ? null : java.util.regex.Pattern.compile("(\\d+)(?:\\.(\\d+))?").matcher(version);
    data.put("version", m != null && m.find() ? m.group(1) + "." + (m.group(2) == null ? "0" : m.group(2)) : "unknown");
    return this;
  }
}

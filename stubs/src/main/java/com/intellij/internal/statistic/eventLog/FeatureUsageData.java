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
}

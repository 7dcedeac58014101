// Stand-in for the host platform's FUCounterUsageLogger: records usage-statistics events (nothing is sent).
package com.intellij.internal.statistic.service.fus.collectors;

import com.intellij.internal.statistic.eventLog.FeatureUsageData;
import org.jetbrains.annotations.NotNull;

public final class FUCounterUsageLogger {
  private static final FUCounterUsageLogger INSTANCE = new FUCounterUsageLogger();

  public static @NotNull FUCounterUsageLogger getInstance() {
    return INSTANCE;
  }

  public void logEvent(@NotNull String groupId, @NotNull String eventId) {
  }

  public void logEvent(@NotNull String groupId, @NotNull String eventId, @NotNull FeatureUsageData data) {
  }

  public void logEvent(@NotNull com.intellij.openapi.project.Project project, @NotNull String groupId, @NotNull String eventId) {
  }
}

// Stand-in for the host platform's ApplicationUsagesCollector, registered under
// com.intellij.statistics.applicationUsagesCollector: reports the application's state as metrics.
package com.intellij.internal.statistic.service.fus.collectors;

import com.intellij.internal.statistic.beans.MetricEvent;
import org.jetbrains.annotations.NotNull;

import java.util.Collections;
import java.util.Set;

public abstract class ApplicationUsagesCollector {
  public @NotNull String getGroupId() {
    return getClass().getName();
  }

  public int getVersion() {
    return 1;
  }

  public @NotNull Set<MetricEvent> getMetrics() {
    return Collections.emptySet();
  }
}

// Stand-in for the host platform's ProjectUsagesCollector: a collector of a project's state metrics (nothing is sent here).
package com.intellij.internal.statistic.service.fus.collectors;

import com.intellij.internal.statistic.beans.MetricEvent;
import com.intellij.internal.statistic.eventLog.EventLogGroup;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

import java.util.Set;

public abstract class ProjectUsagesCollector {
  public abstract @NotNull EventLogGroup getGroup();

  protected @NotNull Set<MetricEvent> getMetrics(@NotNull Project project) {
    return Set.of();
  }

  protected boolean requiresReadAccess() {
    return false;
  }
}

// Stand-in for the host platform's ProjectUsagesCollector, registered under
// com.intellij.statistics.projectUsagesCollector: reports a project's state as metrics.
package com.intellij.internal.statistic.service.fus.collectors;

import com.intellij.internal.statistic.beans.MetricEvent;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

import java.util.Collections;
import java.util.Set;
import com.intellij.internal.statistic.eventLog.EventLogGroup;

public abstract class ProjectUsagesCollector {
  public @NotNull String getGroupId() {
    return getClass().getName();
  }

  public int getVersion() {
    return 1;
  }

  protected boolean requiresReadAccess() {
    return false;
  }

  public @NotNull Set<MetricEvent> getMetrics(@NotNull Project project) {
    return Collections.emptySet();
  }

  public @NotNull EventLogGroup getGroup() {
    return new EventLogGroup(getGroupId(), getVersion());
  }

  /** The usages of the project in the older form of named counters; none by default. */
  public @NotNull Set<com.intellij.internal.statistic.beans.UsageDescriptor> getUsages(@NotNull Project project) {
    return Collections.emptySet();
  }
}

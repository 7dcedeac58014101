// Stand-in for the host platform's CounterUsagesCollector, registered under
// com.intellij.statistics.counterUsagesCollector.
package com.intellij.internal.statistic.service.fus.collectors;

import com.intellij.internal.statistic.eventLog.EventLogGroup;
import org.jetbrains.annotations.NotNull;

public abstract class CounterUsagesCollector {
  public abstract @NotNull EventLogGroup getGroup();
}

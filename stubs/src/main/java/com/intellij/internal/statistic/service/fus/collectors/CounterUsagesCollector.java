// Stand-in for the host platform's base class of usage-statistics counter collectors.
package com.intellij.internal.statistic.service.fus.collectors;

import com.intellij.internal.statistic.eventLog.EventLogGroup;

public abstract class CounterUsagesCollector {
  public EventLogGroup getGroup() {
    return null;
  }
}

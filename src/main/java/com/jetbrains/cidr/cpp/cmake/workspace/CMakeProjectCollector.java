/*
 * Declares a usage-statistics counter collector with one event group, "cmake.project" at version
 * 2, holding an "opened" event whose single field records the project type, Regular or WithQt.
 */
package com.jetbrains.cidr.cpp.cmake.workspace;

import com.intellij.internal.statistic.eventLog.EventLogGroup;
import com.intellij.internal.statistic.eventLog.events.EnumEventField;
import com.intellij.internal.statistic.eventLog.events.EventFields;
import com.intellij.internal.statistic.eventLog.events.EventId1;
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector;

public final class CMakeProjectCollector extends CounterUsagesCollector {
  public enum ProjectType {
    Regular, WithQt
  }

  public static final EventLogGroup CMAKE_PROJECT_GROUP = new EventLogGroup("cmake.project", 2);

  public static final EnumEventField<ProjectType> PROJECT_TYPE = EventFields.Enum("ProjectType", ProjectType.class);
  /**
   * The event is registered on the static group at class initialization, so it is in place before
   * getGroup can return that group.
   */
  public static final EventId1<ProjectType> PROJECT_OPENED = CMAKE_PROJECT_GROUP.registerEvent("opened", PROJECT_TYPE);

  @Override
  public EventLogGroup getGroup() {
    return CMAKE_PROJECT_GROUP;
  }
}

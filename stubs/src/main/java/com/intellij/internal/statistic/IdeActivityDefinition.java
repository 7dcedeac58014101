// Stand-in for the host platform's IdeActivityDefinition: a usage-statistics activity (a started and a finished event) of an event log group.
package com.intellij.internal.statistic;

import com.intellij.internal.statistic.eventLog.EventLogGroup;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IdeActivityDefinition {
  private final EventLogGroup group;
  private final String activityName;

  public IdeActivityDefinition(@NotNull EventLogGroup group, @NotNull String activityName) {
    this.group = group;
    this.activityName = activityName;
  }

  public @NotNull String getActivityName() {
    return activityName;
  }

  /** Starts one run of the activity; nothing is recorded (no statistics are sent). */
  public @NotNull StructuredIdeActivity started(@Nullable Project project) {
    return new StructuredIdeActivity(project, this);
  }
}

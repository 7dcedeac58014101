// Stand-in for the host platform's usage-statistics activity (a started/finished pair of events).
package com.intellij.internal.statistic

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.openapi.project.Project

class IdeActivityDefinition(val group: EventLogGroup, val activityName: String?) {
  fun started(project: Project?): StructuredIdeActivity = StructuredIdeActivity(this, project)
}

class StructuredIdeActivity(val definition: IdeActivityDefinition, val project: Project?) {
  var isFinished: Boolean = false
    private set

  fun finished(): StructuredIdeActivity {
    isFinished = true
    return this
  }
}

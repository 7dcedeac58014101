/*
 * Reports, as a project-level usage metric, whether the first linked makefile project's
 * pre-configure commands contain code. The result is sent as an enabled flag in version 1 of its
 * event group.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.preconfigure.fus

import com.intellij.internal.statistic.beans.MetricEvent
import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.service.fus.collectors.ProjectUsagesCollector
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.makefile.MakefileUtil
import com.jetbrains.cidr.cpp.makefile.util.posix.containsCode

internal class MkPreConfigureUsagesCollector : ProjectUsagesCollector() {
  override fun getGroup(): EventLogGroup = GROUP

  override fun getMetrics(project: Project): Set<MetricEvent> {
    // Only the first linked project's settings are examined.
    val settings = MakefileUtil.linkedProjectSettings(project).firstOrNull()

    if (settings == null) {
      // A project with no linked makefile settings contributes no metric.
      return emptySet()
    }

    // The flag is true when the commands contain code according to containsCode.
    val commandsEnabled = COMMANDS_ENABLED.metric(settings.preConfigureCommands.containsCode)

    return setOf(commandsEnabled)
  }

  private companion object {
    private val GROUP = EventLogGroup("cidr.makefile.settings", 1)

    private val COMMANDS_ENABLED = GROUP.registerEvent("preconfigure.commands", EventFields.Enabled)
  }
}

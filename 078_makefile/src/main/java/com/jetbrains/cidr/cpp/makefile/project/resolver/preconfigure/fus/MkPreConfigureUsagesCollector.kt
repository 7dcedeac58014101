/*
 * Reports one boolean metric per project in the "cidr.makefile.settings" group, telling whether
 * the pre-configure commands of the first linked Makefile project settings hold code, as judged by
 * MkPosixShellScriptUtils.getContainsCode. Projects with no linked settings report nothing.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.preconfigure.fus

import com.intellij.internal.statistic.beans.MetricEvent
import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.service.fus.collectors.ProjectUsagesCollector
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.makefile.MakefileUtil
import com.jetbrains.cidr.cpp.makefile.util.posix.MkPosixShellScriptUtils

class MkPreConfigureUsagesCollector : ProjectUsagesCollector() {

  private val GROUP = EventLogGroup("cidr.makefile.settings", version = 1)

  private val COMMANDS_ENABLED = GROUP.registerEvent("preconfigure.commands", EventFields.Enabled)

  override fun getGroup(): EventLogGroup = GROUP

  override fun getMetrics(project: Project): Set<MetricEvent> {
    // Only the first linked settings entry counts; with none, an empty set is returned and no
    // event is logged.
    val settings = MakefileUtil.linkedProjectSettings(project).firstOrNull() ?: return emptySet()
    val commandsEnabled = COMMANDS_ENABLED.metric(MkPosixShellScriptUtils.getContainsCode(settings.preConfigureCommands))
    return setOf(commandsEnabled)
  }
}

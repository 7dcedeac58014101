/*
 * Reports to usage statistics whether the MISRA inspection is enabled in the project's current
 * inspection profile. getMetrics gets the current profile name from the inspection manager, looks
 * that profile up through the project profile manager, and emits one boolean event. The result is
 * an empty set if the manager is not an InspectionManagerBase, if no current profile is set, or if
 * the profile has no MISRA tool.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd

import com.intellij.codeInsight.daemon.HighlightDisplayKey
import com.intellij.codeInspection.InspectionManager
import com.intellij.codeInspection.InspectionManagerBase
import com.intellij.internal.statistic.beans.MetricEvent
import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.EventId1
import com.intellij.internal.statistic.service.fus.collectors.ProjectUsagesCollector
import com.intellij.openapi.project.Project
import com.intellij.profile.codeInspection.ProjectInspectionProfileManager
import com.jetbrains.cidr.lang.inspections.MisraInspection

internal class MisraUsagesCollector : ProjectUsagesCollector() {
  /**
   * The event group is "oc.misra" at version 2, and its single event carries one boolean field
   * named "enabled".
   */
  private val GROUP = EventLogGroup("oc.misra", 2)
  private val MISRA_ENABLED: EventId1<Boolean> = GROUP.registerEvent("oc.misra.enabled", EventFields.Boolean("enabled"))

  override fun getMetrics(project: Project): Set<MetricEvent> {
    val stats = HashSet<MetricEvent>()
    val instance: InspectionManager = InspectionManager.getInstance(project)
    val currentProfile = (instance as? InspectionManagerBase)?.currentProfile
    if (currentProfile != null) {
      val inspectionProfileManager = ProjectInspectionProfileManager.getInstance(project)
      val profile = inspectionProfileManager.getProfile(currentProfile)
      val misraProfileWrapper = profile.getInspectionTool(MisraInspection.inspectionShortName, project)
                                ?: return stats
      // The enabled state is read through the display key built from the tool's id, so the
      // returned set holds at most one event.
      val isUsed = profile.isToolEnabled(HighlightDisplayKey.find(misraProfileWrapper.id))
      stats.add(MISRA_ENABLED.metric(isUsed))
    }
    return stats
  }

  override fun getGroup(): EventLogGroup = GROUP
}

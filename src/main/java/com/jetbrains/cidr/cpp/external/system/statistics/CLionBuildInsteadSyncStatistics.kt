/*
 * Build listener that logs, after each successful build, which external source the build
 * configuration came from and whether a project sync notification is showing. Collector registers
 * one counter event with those two fields. afterFinished resolves the source type through
 * ExternalSourceType.fromId and the sync flag through isSyncNeeded, then logs the event.
 */
package com.jetbrains.cidr.cpp.external.system.statistics

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.EventId2
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.intellij.openapi.externalSystem.autoimport.ExternalSystemProjectNotificationAware
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectModelExternalSource
import com.jetbrains.cidr.execution.build.CidrBuildEvent
import com.jetbrains.cidr.execution.build.CidrBuildListener
import com.jetbrains.cidr.execution.build.CidrBuildResult

class CLionBuildInsteadSyncStatistics(val project: Project) : CidrBuildListener {

  object Collector : CounterUsagesCollector() {
    val GROUP: EventLogGroup = EventLogGroup("clion.build.instead.sync", 1)
    val BUILD_FINISHED: EventId2<ExternalSourceType, Boolean> = GROUP.registerEvent(
      "build.finished",
      EventFields.Enum("externalSource", ExternalSourceType::class.java),
      EventFields.Boolean("syncNeeded")
    )

    override fun getGroup(): EventLogGroup = GROUP
  }

  enum class ExternalSourceType(val id: String) {
    CMAKE("CMake"),
    MAKEFILE("Makefile"),
    MESON("Meson"),
    COMPILATION_DATABASE("CompDB"),
    GRADLE("GRADLE"),
    /**
     * Fallback for a null source id or any id not listed above.
     */
    UNKNOWN("");

    companion object {
      fun fromId(id: String?): ExternalSourceType {
        // Matching is exact and case-sensitive, so an id of "cmake" maps to UNKNOWN, not CMAKE.
        return ExternalSourceType.values().find { it.id == id } ?: UNKNOWN
      }
    }
  }

  override fun afterFinished(buildEvent: CidrBuildEvent, result: CidrBuildResult) {
    // Failed builds log nothing.
    if (!result.succeeded) {
      return
    }
    val externalSource = buildEvent.buildConfiguration.externalSource
    val syncNeeded = isSyncNeeded(externalSource)
    val sourceType = ExternalSourceType.fromId(externalSource?.id)
    Collector.BUILD_FINISHED.log(project, sourceType, syncNeeded)
  }

  fun isSyncNeeded(externalSystemId: ProjectModelExternalSource?): Boolean {
    val aware = ExternalSystemProjectNotificationAware.getInstance(project)
    val id = externalSystemId?.let { ProjectSystemId(it.id, it.displayName) }
    // With a known source, only that system's notification is checked; with no source, any visible
    // sync notification counts.
    return id?.run { aware.isNotificationVisible(id) } ?: aware.isNotificationVisible()
  }
}

/*
 * Logs a usage event when an external-system project is linked or created, recording the build
 * system id in the cidr.external.system.projects group.
 */
package com.jetbrains.cidr.external.system.fus

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.project.Project

/**
 * Usage statistics of the external-system projects: which build system a project was linked or
 * created with.
 */
object CidrExternalUsageUtil {
  private val GROUP = EventLogGroup("cidr.external.system.projects", 1)
  /**
   * system_id is validated against this list of allowed values.
   */
  private val SYSTEM_FIELD = EventFields.String("system_id", listOf("Makefile", "CompDB", "Meson", "SwiftPM", "third.party"))
  /**
   * Both events share the one system_id field, so linked and created counts can be compared per
   * build system.
   */
  private val PROJECT_LINKED = GROUP.registerEvent("project.linked", SYSTEM_FIELD)
  private val PROJECT_CREATED = GROUP.registerEvent("project.created", SYSTEM_FIELD)

  @JvmStatic
  fun logProjectLinked(systemId: ProjectSystemId, project: Project) {
    PROJECT_LINKED.log(systemId.id)
  }

  @JvmStatic
  fun logProjectCreated(systemId: ProjectSystemId, project: Project) {
    PROJECT_CREATED.log(systemId.id)
  }
}

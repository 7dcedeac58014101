/*
 * Records workspace usage events (project created, linked and resolved, plus makefile resolver
 * errors) in the "cidr.workspace.events" counter group. Callers use the static log helpers, which
 * pass a free-form project kind through checkProjectKind before logging. As a result, only names
 * from KNOWN_PROJECT_KINDS reach the projectKind field. The collector exposes the shared group
 * through getGroup.
 */
package com.jetbrains.cidr.fus

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.intellij.openapi.project.Project

class CidrWorkspaceUsageCounterCollector : CounterUsagesCollector() {
  companion object {
    const val UNKNOWN_PROJECT_KIND = "Unknown"

    const val CMAKE = "CMake"
    const val XCODE = "Xcode"
    private const val MAKEFILE = "Makefile"
    private const val COMP_DB = "CompDB"
    private const val SWIFT_PM = "SwiftPM"
    private const val GRADLE = "Gradle"

    /**
     * These are the allowed values for projectKind. The list includes UNKNOWN_PROJECT_KIND, so the
     * fallback returned by checkProjectKind is itself an accepted value.
     */
    private val KNOWN_PROJECT_KINDS = listOf(CMAKE, XCODE, MAKEFILE, COMP_DB, SWIFT_PM, GRADLE, UNKNOWN_PROJECT_KIND)

    private val PROJECT_KINDS_FIELD = EventFields.String("projectKind", KNOWN_PROJECT_KINDS.toList())

    val GROUP = EventLogGroup("cidr.workspace.events", 5)

    @JvmField val PROJECT_CREATED = GROUP.registerEvent("project.created", PROJECT_KINDS_FIELD)

    @JvmField val PROJECT_LINKED = GROUP.registerEvent("project.linked", PROJECT_KINDS_FIELD)

    /**
     * A resolution event carries two flags, success and cancelled, next to the normalized kind.
     */
    @JvmField val PROJECT_RESOLVED = GROUP.registerEvent(
      "project.resolved", PROJECT_KINDS_FIELD, EventFields.Boolean("success"), EventFields.Boolean("cancelled")
    )

    /**
     * This event has no projectKind field and no helper below. It records a session id, an error
     * class and a count.
     */
    @JvmField val MAKEFILE_RESOLVER_ERROR = GROUP.registerEvent(
      "makefile.resolver.errors",
      EventFields.Long("session_id"), EventFields.Class("error_type"), EventFields.Int("count")
    )

    @JvmStatic
    fun logProjectCreated(projectKind: String, project: Project? = null) = PROJECT_CREATED.log(project, checkProjectKind(projectKind))

    @JvmStatic
    fun logProjectLinked(projectKind: String, project: Project? = null) = PROJECT_LINKED.log(project, checkProjectKind(projectKind))

    @JvmStatic
    fun logProjectResolved(projectKind: String, isSuccess: Boolean, isCancelled: Boolean, project: Project? = null) =
      PROJECT_RESOLVED.log(project, checkProjectKind(projectKind), isSuccess, isCancelled)

    // Maps any known spelling of a project kind to its canonical name
    private fun checkProjectKind(projectKind: String) =
      KNOWN_PROJECT_KINDS_MAP.getOrElse(projectKind.lowercase()) { UNKNOWN_PROJECT_KIND }

    /**
     * Keys are lowercase because checkProjectKind lowercases its input before the lookup. For
     * example, "Swift Package Manager" becomes "swift package manager" and maps to SwiftPM, while
     * "Bazel" has no key and falls back to Unknown.
     */
    private val KNOWN_PROJECT_KINDS_MAP = hashMapOf(
      CMAKE.lowercase() to CMAKE,
      XCODE.lowercase() to XCODE,
      MAKEFILE.lowercase() to MAKEFILE,
      COMP_DB.lowercase() to COMP_DB, "compilation database" to COMP_DB,
      SWIFT_PM.lowercase() to SWIFT_PM, "spm" to SWIFT_PM, "swift package manager" to SWIFT_PM,
      GRADLE.lowercase() to GRADLE
    )
  }

  /**
   * Returns the companion's GROUP, so every event registered above belongs to the group this
   * collector reports.
   */
  override fun getGroup() = GROUP
}

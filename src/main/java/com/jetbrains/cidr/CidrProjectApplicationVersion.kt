package com.jetbrains.cidr

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Version

/**
 * The version of the application a project was first opened or created with. It is recorded once;
 * later calls keep the first value.
 */
@Service(Service.Level.PROJECT)
class CidrProjectApplicationVersion(private val project: Project) {
  var applicationVersion: String? = null
    private set

  fun initializeApplicationInfo() {
    if (applicationVersion == null) {
      applicationVersion = CidrProjectApplicationVersion::class.java.`package`?.implementationVersion ?: UNKNOWN_VERSION
    }
  }

  /** Whether the recorded version is newer than the given one; an unknown or unrecorded version counts as older. */
  fun isProjectCreatedAfterVersion(version: Version): Boolean {
    val recorded = applicationVersion?.takeIf { it != UNKNOWN_VERSION } ?: return false
    val parsed = Version.parseVersion(recorded) ?: return false
    return parsed.compareTo(version) > 0
  }

  companion object {
    const val UNKNOWN_VERSION: String = "unknown"

    @JvmStatic
    fun getInstance(project: Project): CidrProjectApplicationVersion = project.getService(CidrProjectApplicationVersion::class.java)
  }
}

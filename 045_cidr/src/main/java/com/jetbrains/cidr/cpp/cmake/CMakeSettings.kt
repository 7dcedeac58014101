package com.jetbrains.cidr.cpp.cmake

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.io.File

/**
 * The CMake profiles of a project; the enabled ones are the active profiles the workspace loads.
 */
@Service(Service.Level.PROJECT)
class CMakeSettings {
  @Volatile
  var profiles: List<Profile> = emptyList()

  val activeProfiles: List<Profile>
    get() = profiles.filter { it.enabled }

  data class Profile(val name: String, val generationDir: File? = null, val enabled: Boolean = true)

  companion object {
    @JvmStatic
    fun getInstance(project: Project): CMakeSettings = project.service<CMakeSettings>()
  }
}

package com.jetbrains.cidr.cpp.cmake.presets

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.cmake.CMakeSettings
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace

/**
 * Gives a CMake project that is left without profiles (none of the user's, none from presets) its
 * default profile: "Debug", on the default toolchain.
 */
object CMakeDefaultProfileProvider {
  const val DEFAULT_PROFILE_NAME: String = "Debug"

  /** Adds the default profile when the settings hold none; with [reload], the workspace then loads it. */
  @JvmStatic
  fun handleDefaultProfiles(project: Project, reload: Boolean) {
    val settings = CMakeSettings.getInstance(project)
    if (settings.profiles.isNotEmpty()) return
    settings.profiles = listOf(CMakeSettings.Profile(DEFAULT_PROFILE_NAME, buildType = DEFAULT_PROFILE_NAME))
    if (reload) CMakeWorkspace.getInstance(project).scheduleReload(false)
  }
}

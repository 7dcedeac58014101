package com.jetbrains.cidr.cpp.cmake.presets

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.invokeAndWaitIfNeeded
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import com.jetbrains.cidr.cpp.cmake.CMakeSettings
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace

/**
 * Keeps a project loadable after its presets are read: when no profile is enabled (none at all, or
 * only the disabled ones made from presets), a default profile is put first, named after the
 * default build type.
 */
object CMakeDefaultProfileProvider {
  /** Adds the default profile when no profile is enabled; with [reload], the workspace then loads it. */
  @JvmStatic
  @RequiresBackgroundThread
  fun handleDefaultProfiles(project: Project, reload: Boolean) {
    val settings = CMakeSettings.getInstance(project)
    if (settings.profiles.any { it.enabled }) return
    invokeAndWaitIfNeeded {
      // The project can be closed while waiting for the EDT.
      if (project.isDisposed) return@invokeAndWaitIfNeeded
      ApplicationManager.getApplication().runWriteAction {
        val names = settings.profiles.map { it.name }
        val name = com.jetbrains.cidr.cpp.suggestNextName(CMakeSettings.getEffectiveProfileName(null, null, null), names.toMutableList())
        settings.profiles = listOf(CMakeSettings.Profile(name)) + settings.profiles
      }
    }
    if (reload && !project.isDisposed) CMakeWorkspace.getInstance(project).scheduleReload()
  }
}

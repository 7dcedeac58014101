package com.jetbrains.cidr.cpp.cmake.presets

import com.intellij.notification.NotificationType
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.CLionCMakeBundle
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace

/** Loads the presets on request and then tells how many profiles of the workspace come from presets. */
class LoadPresetsAndShowPopupTask(project: Project, private val workspace: CMakeWorkspace) : LoadPresetsBackgroundTask(project) {

  override fun run(indicator: ProgressIndicator) {
    super.run(indicator)
    val count = workspace.settings.profiles.count { it.fromPreset }
    showPresetNotification(project, CLionCMakeBundle.message("notification.title.cmake.presets"),
                           CLionCMakeBundle.message("notification.presets.loaded", count), NotificationType.INFORMATION, emptyList())
  }
}

package com.jetbrains.cidr.cpp.cmake.presets

import com.intellij.notification.NotificationType
import com.intellij.openapi.application.invokeAndWaitIfNeeded
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.CLionCMakeBundle
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace

/** Loads the presets on request and then tells how many profiles of the workspace come from presets. */
class LoadPresetsAndShowPopupTask(project: Project, private val workspace: CMakeWorkspace) :
  Task.Backgroundable(project, CLionCMakeBundle.message("progress.title.loading.cmake.presets")) {

  override fun run(indicator: ProgressIndicator) {
    val project = project ?: return
    // Unsaved edits of the presets files are written first, so the loader reads what the user sees.
    invokeAndWaitIfNeeded { FileDocumentManager.getInstance().saveAllDocuments() }
    project.service<CMakePresetLoader>().load()
    val count = workspace.settings.profiles.count { it.fromPreset }
    showPresetNotification(project, CLionCMakeBundle.message("notification.title.cmake.presets"),
                           CLionCMakeBundle.message("notification.presets.loaded", count), NotificationType.INFORMATION, emptyList())
  }
}

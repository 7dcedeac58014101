/*
 * Saves every open document, reloads CMake presets through the project's loader service, then runs
 * default-profile handling, all as a background task with a progress title.
 */
package com.jetbrains.cidr.cpp.cmake.presets

import com.intellij.openapi.application.invokeAndWaitIfNeeded
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.CMakeBundle

open class LoadPresetsBackgroundTask(project: Project) :
  Task.Backgroundable(project, CMakeBundle.message("progress.title.loading.cmake.presets")) {

  override fun run(indicator: ProgressIndicator) {
    // Saving runs on the UI thread and blocks this task until it finishes, so unsaved edits are on
    // disk before the presets load.
    invokeAndWaitIfNeeded { FileDocumentManager.getInstance().saveAllDocuments() }
    project.service<CMakePresetLoader>().load()

    CMakeDefaultProfileProvider.handleDefaultProfiles(project, false)
  }
}

/*
 * Schedules a forced, explicit CMake workspace reload for a lesson project once CMake has
 * initialized, scoping the pending callback to a project-level lesson service.
 */
package com.intellij.clion.featuresTrainer.lesson

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace
import com.jetbrains.cidr.cpp.cmake.workspace.runAfterCMakeInitialized
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspaceReloadTask

object CLionLessonUtil {
  fun loadCMakeWorkspace(project: Project) {
    val disposable = project.service<CLionLessonDisposableService>()
    // The lesson disposable service is passed as the callback's parent, so the callback's lifetime
    // is tied to that service.
    project.runAfterCMakeInitialized(disposable) {
      CMakeWorkspace.getInstance(project).scheduleReload(CMakeWorkspaceReloadTask.force().withExplicit(true))
    }
  }
}

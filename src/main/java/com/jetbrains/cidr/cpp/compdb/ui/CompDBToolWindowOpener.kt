/*
 * Opens the Build tool window when a refresh of a compilation-database project reports a failure.
 * Only RESOLVE_PROJECT tasks of this external system count. onStart and onEnd set a per-project
 * flag kept in project user data. On a finish event with a failure result, onStatusChange clears
 * the flag and shows the window. Because the flag is cleared before showing, further failures in
 * the same refresh do not open it again.
 */
package com.jetbrains.cidr.cpp.compdb.ui

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationEvent
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationListenerAdapter
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskType
import com.intellij.openapi.externalSystem.model.task.event.ExternalSystemFinishEvent
import com.intellij.openapi.externalSystem.model.task.event.ExternalSystemTaskExecutionEvent
import com.intellij.openapi.externalSystem.model.task.event.FailureResult
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.KeyWithDefaultValue
import com.intellij.openapi.util.UserDataHolderEx
import com.intellij.openapi.wm.ToolWindowId
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.impl.ToolWindowImpl
import com.jetbrains.cidr.cpp.compdb.ID

class CompDBToolWindowOpener : ExternalSystemTaskNotificationListenerAdapter() {
  override fun onStart(taskId: ExternalSystemTaskId, workingDir: String?) {
    if (!applicableTaskId(taskId)) return
    taskId.findProject()?.let {
      setShouldShowToolWindow(it, true)
    }
  }

  override fun onStatusChange(event: ExternalSystemTaskNotificationEvent) {
    if (!applicableTaskId(event.id)) return
    if (event is ExternalSystemTaskExecutionEvent) {
      val progressEvent = event.progressEvent
      if (progressEvent !is ExternalSystemFinishEvent<*>) return
      if (progressEvent.operationResult !is FailureResult) return
      event.id.findProject()?.let {
        if (shouldShowToolWindow(it)) {
          setShouldShowToolWindow(it, false)
          showToolWindow(it)
        }
      }
    }
  }

  override fun onEnd(taskId: ExternalSystemTaskId) {
    if (!applicableTaskId(taskId)) return
    taskId.findProject()?.let {
      setShouldShowToolWindow(it, true)
    }
  }

  companion object {
    /**
     * Defaults to false, so a project whose flag was never set gets no window.
     */
    private val COMPDB_SHOW_BUILD_TOOL_WINDOW = KeyWithDefaultValue.create("COMPDB_SHOW_BUILD_TOOL_WINDOW", false)

    private fun setShouldShowToolWindow(project: Project, show: Boolean) {
      // Locking on the project keeps the read and the write of one update from interleaving with
      // another notification. A null value is stored directly, and an equal value is left as is.
      // Any other value is swapped through replace, which requires the project to be a
      // UserDataHolderEx.
      synchronized(project) {
        when (val data = project.getUserData(COMPDB_SHOW_BUILD_TOOL_WINDOW)) {
          null -> project.putUserData(COMPDB_SHOW_BUILD_TOOL_WINDOW, show)
          show -> Unit
          else -> (project as UserDataHolderEx).replace(COMPDB_SHOW_BUILD_TOOL_WINDOW, data, show)
        }
      }
    }

    private fun shouldShowToolWindow(project: Project): Boolean {
      return project.getUserData(COMPDB_SHOW_BUILD_TOOL_WINDOW) == true
    }

    @JvmStatic
    fun showToolWindow(project: Project) {
      // On the platform implementation, content is initialized before showing. The show itself is
      // deferred with invokeLater and skipped when the window is unavailable or already visible.
      ToolWindowManager.getInstance(project)?.getToolWindow(ToolWindowId.BUILD)?.let { toolWindow ->
        if (toolWindow is ToolWindowImpl) {
          toolWindow.ensureContentInitialized()
        }
        if (toolWindow.isAvailable && !toolWindow.isVisible) {
          ApplicationManager.getApplication().invokeLater { toolWindow.show(null) }
        }
      }
    }

    private fun applicableTaskId(taskId: ExternalSystemTaskId): Boolean =
      ID == taskId.projectSystemId && taskId.type == ExternalSystemTaskType.RESOLVE_PROJECT
  }
}

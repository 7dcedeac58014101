/*
 * Provides the CMake tool window, which is shown only while the project's CMake workspace reports
 * itself initialized. init sets availability once, then listens on the project message bus for
 * workspace initialized and shutdown events and rechecks on each one. Every check goes through
 * updateAvailability, which runs shouldBeAvailable on the EDT. The window's content is only an
 * empty panel.
 */
package com.jetbrains.cidr.cpp.cmake.workspace

import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.jetbrains.cidr.project.workspace.CidrWorkspace
import com.jetbrains.cidr.project.workspace.CidrWorkspaceListener
import javax.swing.JPanel

class CMakeToolWindowFactory : ToolWindowFactory, DumbAware {
  companion object {
    const val TOOLWINDOW_ID = "CMake"
  }

  override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
    val emptyPanel = JPanel()
    val contentManager = toolWindow.contentManager
    // The content has no display name and is not lockable.
    val toolWindowContent = contentManager.factory.createContent(emptyPanel, null, false)
    contentManager.addContent(toolWindowContent)
  }

  override fun shouldBeAvailable(project: Project): Boolean {
    return CMakeWorkspace.getInstance(project).isInitialized
  }

  override fun init(toolWindow: ToolWindow) {
    // The cast throws if the platform passes a window that is not a ToolWindowEx.
    val project = (toolWindow as ToolWindowEx).project
    updateAvailability(project, toolWindow)

    // The connection is parented to the tool window, so it is disconnected when the window is disposed.
    val bus = project.messageBus.connect(toolWindow.disposable)
    bus.subscribe(CidrWorkspaceListener.TOPIC, object : CidrWorkspaceListener {
      override fun initialized(workspace: CidrWorkspace) {
        updateAvailability(project, toolWindow)
      }

      override fun shutdown(workspace: CidrWorkspace) {
        updateAvailability(project, toolWindow)
      }
    })
  }

  fun updateAvailability(project: Project, toolWindow: ToolWindow) {
    // Runs immediately on the EDT, otherwise schedules it there
    runInEdt(ModalityState.NON_MODAL) {
      // The project can be disposed before the scheduled block runs. In that case the check is
      // skipped and availability is left as it was.
      if (!project.isDisposed) {
        toolWindow.setAvailable(shouldBeAvailable(project))
      }
    }
  }
}

/*
 * Creates the CMake tool window with an empty panel as its content and keeps the window available
 * only while the project's CMake workspace is initialized. On init, availability is set once and
 * then recomputed whenever a CIDR workspace reports initialization or shutdown. A second
 * subscription swaps the window icon for a live-indicator badge version of the flavor's icon while
 * a CMake reload runs. It restores the original icon when the reload finishes or is canceled.
 */
package com.jetbrains.cidr.cpp.cmake.workspace

import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.ui.BadgeIconSupplier
import com.jetbrains.cidr.cpp.cmake.flavor.CMakeProjectFlavorService
import com.jetbrains.cidr.project.workspace.CidrWorkspace
import com.jetbrains.cidr.project.workspace.CidrWorkspaceListener
import org.jetbrains.annotations.NonNls
import javax.swing.JPanel

class CMakeToolWindowFactory : ToolWindowFactory, DumbAware {
  override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
    val panel = JPanel()
    val contentManager = toolWindow.contentManager
    val content = contentManager.factory.createContent(panel, null, false)
    contentManager.addContent(content)
  }

  override fun shouldBeAvailable(project: Project): Boolean {
    // Availability depends only on whether the workspace is initialized, and updateAvailability
    // re-queries it on each workspace event.
    return CMakeWorkspace.getInstance(project).isInitialized
  }

  override fun init(toolWindow: ToolWindow) {
    // init receives no project, so it is read from the ToolWindowEx view of the window.
    val project = (toolWindow as ToolWindowEx).project
    // Sets the starting state, since the workspace may already be initialized before any listener
    // event arrives.
    updateAvailability(project, toolWindow)

    // The connection is parented to the tool window, so it is disconnected when the window is disposed.
    project.messageBus.connect(toolWindow.disposable).subscribe(CidrWorkspaceListener.TOPIC, object : CidrWorkspaceListener {
      override fun initialized(workspace: CidrWorkspace) {
        updateAvailability(project, toolWindow)
      }

      override fun shutdown(workspace: CidrWorkspace) {
        updateAvailability(project, toolWindow)
      }
    })

    val cMakeWorkspace = CMakeWorkspace.getInstance(project)
    // This connection is parented to the CMake workspace rather than the tool window, so it
    // follows the workspace's lifetime.
    project.messageBus.connect(cMakeWorkspace).subscribe(CMakeWorkspaceListener.TOPIC, object : CMakeWorkspaceListener {
      override fun reloadingStarted() {
        runInEdt {
          // Icon changes are skipped while the window is unavailable, and each change builds a
          // fresh BadgeIconSupplier from the current flavor icon.
          if (toolWindow.isAvailable) {
            val badgeIconSupplier = BadgeIconSupplier(CMakeProjectFlavorService.getInstance(project).flavor.toolwindowIcon)
            toolWindow.setIcon(badgeIconSupplier.liveIndicatorIcon)
          }
        }
      }

      override fun reloadingFinished(canceled: Boolean) {
        runInEdt {
          if (toolWindow.isAvailable) {
            val badgeIconSupplier = BadgeIconSupplier(CMakeProjectFlavorService.getInstance(project).flavor.toolwindowIcon)
            // The original icon is restored whether the reload completed or was canceled.
            toolWindow.setIcon(badgeIconSupplier.originalIcon)
          }
        }
      }
    })
  }

  fun updateAvailability(project: Project, toolWindow: ToolWindow) {
    // Runs on the EDT with the non-modal state, so it waits until no modal dialog is showing, and
    // the disposal check covers a project or window closed in the meantime.
    runInEdt(ModalityState.nonModal()) {
      if (project.isDisposed || toolWindow.isDisposed) return@runInEdt
      toolWindow.setAvailable(shouldBeAvailable(project))
    }
  }

  companion object {
    const val TOOLWINDOW_ID: @NonNls String = "CMake"
  }
}

package com.jetbrains.cidr.meson.toolwindow

import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.jetbrains.cidr.meson.MesonWorkspace
import com.jetbrains.cidr.project.workspace.CidrWorkspace
import com.jetbrains.cidr.project.workspace.CidrWorkspaceListener

/**
 * The Meson tool window (id "Meson", docked on the right by the default layout): one content, the
 * commands panel of the project. Shown for a project linked to Meson.
 */
class MesonToolWindowFactory : ToolWindowFactory, DumbAware {
  override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
    val contentManager = toolWindow.contentManager
    contentManager.addContent(contentManager.factory.createContent(MesonToolWindowPanel(project), null, false))
  }

  override fun shouldBeAvailable(project: Project): Boolean = MesonWorkspace.getInstance(project).isLinked

  /** A project linked to Meson after it was opened gets the window once the Meson workspace is initialized. */
  override fun init(toolWindow: ToolWindow) {
    val project = (toolWindow as ToolWindowEx).project
    project.messageBus.connect().subscribe(CidrWorkspaceListener.TOPIC, object : CidrWorkspaceListener {
      override fun initialized(workspace: CidrWorkspace) {
        if (workspace is MesonWorkspace) runInEdt { if (!project.isDisposed) toolWindow.setAvailable(shouldBeAvailable(project)) }
      }
    })
  }

  companion object {
    const val TOOLWINDOW_ID = "Meson"
  }
}

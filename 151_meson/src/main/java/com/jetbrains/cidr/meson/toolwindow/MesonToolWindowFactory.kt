package com.jetbrains.cidr.meson.toolwindow

import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.jetbrains.cidr.meson.MesonWorkspace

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

  companion object {
    const val TOOLWINDOW_ID = "Meson"
  }
}

/*
 * Opens the clangd tool window, registering it at the bottom if it does not exist yet. Its tabs
 * are created only while it has none. Then it is made available and active.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.wm.ToolWindowAnchor
import com.intellij.openapi.wm.ToolWindowManager

class ShowClangdToolWindowAction : DumbAwareAction() {

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val twManager = ToolWindowManager.getInstance(project)

    val window = twManager.getToolWindow(CLANGD_TOOLWINDOW_ID) ?: twManager.registerToolWindow(CLANGD_TOOLWINDOW_ID, false, ToolWindowAnchor.BOTTOM)

    window.apply {
      setIcon(AllIcons.General.InspectionsEye)

      // Repeated invocations find existing tabs and skip this, so tabs are never duplicated.
      if (contentManager.contentCount == 0) {
        createPanels(project, contentManager)
      }

      if (!isAvailable) {
        isAvailable = true
      }

      if (!isActive) {
        activate(null)
      }
    }
  }
}

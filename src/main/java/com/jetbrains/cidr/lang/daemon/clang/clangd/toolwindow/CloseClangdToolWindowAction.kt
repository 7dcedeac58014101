/*
 * An action that looks up the tool window registered under the id "Clangd" and hides it; with no
 * open project, or no such window, the click does nothing.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.wm.ToolWindowManager

/**
 * Hides the clangd tool window of the project.
 */
class CloseClangdToolWindowAction : DumbAwareAction("Close", "Close the clangd tool window", AllIcons.Actions.Cancel) {
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    // Passing null to hide means no callback runs afterwards.
    ToolWindowManager.getInstance(project).getToolWindow(TOOL_WINDOW_ID)?.hide(null)
  }

  companion object {
    const val TOOL_WINDOW_ID = "Clangd"
  }
}

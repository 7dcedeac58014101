/*
 * Gives every clangd tool window panel a Disposable borderless tool window panel with a shared
 * toolbar of debug actions.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.ui.SimpleToolWindowPanel

abstract class ClangdPanelBase : SimpleToolWindowPanel(false, true), Disposable {
  override fun dispose() {
  }

  init {
    // Builds the toolbar with only the common actions. A subclass may call
    // createToolbarWithActions again with its own actions to set a new toolbar.
    createToolbarWithActions()
  }

  /**
   * The toolbar of the actions every clangd panel has, followed by the panel's own.
   */
  protected fun createToolbarWithActions(vararg panelActions: AnAction) {
    // listOfNotNull drops any action id that ActionManager does not resolve. Panel-specific
    // actions follow the common ones.
    val actions = listOfNotNull(
      ActionManager.getInstance().getAction("ClangdDumpMemoryStat"),
      ActionManager.getInstance().getAction("ClangdCrashServer"),
      SetInputMirrorFileAction(),
      SetTraceFileAction(),
      SetCompileCommandAction(),
      ClangExecuteCommandAction(),
      CloseClangdToolWindowAction()) + panelActions

    setToolbar(ActionManager.getInstance()
                 .createActionToolbar("ClangdPanel", DefaultActionGroup(actions), false).component)
  }
}

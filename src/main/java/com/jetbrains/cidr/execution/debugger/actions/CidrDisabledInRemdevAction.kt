package com.jetbrains.cidr.execution.debugger.actions

import com.intellij.idea.AppMode
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.xdebugger.impl.ui.tree.actions.XDebuggerTreeActionBase

/**
 * A variables-tree action that is switched off while the IDE serves a remote development client, whose debugger
 * tree does not carry the native values it needs.
 */
abstract class CidrDisabledInRemdevAction : XDebuggerTreeActionBase() {
  /** Whether the last [update] switched the action off. */
  protected var isDisabled: Boolean = false
    private set

  override fun update(e: AnActionEvent) {
    isDisabled = AppMode.isRemoteDevHost()
    if (isDisabled) {
      e.presentation.isEnabledAndVisible = false
      return
    }
    super.update(e)
  }
}

package com.jetbrains.cidr.execution.debugger.memory

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.util.Disposer
import com.jetbrains.cidr.execution.CidrDebuggerBundle

/**
 * The popup of a memory view's option actions; the actions that are disposable go with the group.
 */
class CidrMemoryDocOptionsGroup(private val optionActions: List<AnAction>) :
  DefaultActionGroup(CidrDebuggerBundle.message("debug.memory.view.options"), optionActions), Disposable {
  init {
    isPopup = true
  }

  override fun dispose() {
    optionActions.filterIsInstance<Disposable>().forEach { Disposer.dispose(it) }
  }
}

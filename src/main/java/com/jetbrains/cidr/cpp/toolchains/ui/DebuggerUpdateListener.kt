/*
 * When debuggers change, it refreshes the panel's debugger list later on the application's event
 * thread instead of inside the notifying call.
 */
package com.jetbrains.cidr.cpp.toolchains.ui

import com.intellij.openapi.application.ApplicationManager
import com.jetbrains.cidr.cpp.toolchains.CLionToolchainDebuggerListener

class DebuggerUpdateListener(private val panel: ToolchainPanel) : CLionToolchainDebuggerListener {
  override fun debuggersUpdated() {
    ApplicationManager.getApplication().invokeLater { panel.updateDebuggersModelOnToolSetChange() }
  }
}

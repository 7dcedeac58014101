/*
 * Answers debugger-console requests by debug session id on the backend side. Each method finds the
 * session's console via getDebuggerConsole and returns early with false, null or no action when
 * there is none. focusConsoleEditor marks the console editor's content component with whether the
 * tool window should be hidden on the next invocation, and isShouldHideToolWindow reads that mark
 * back; losing focus resets it to false. Every component access runs on the EDT.
 */
package com.jetbrains.cidr.execution.debugger.rpc

import com.intellij.cidr.debugger.shared.rpc.CidrDebuggerConsoleRemoteApi
import com.intellij.execution.console.LanguageConsoleView
import com.intellij.openapi.application.EDT
import com.intellij.openapi.ui.UiUtils
import com.intellij.platform.debugger.impl.rpc.XDebugSessionId
import com.intellij.xdebugger.impl.rpc.models.findValue
import com.jetbrains.cidr.execution.debugger.getCidrDebugProcess
import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CidrDebuggerConsoleRemoteApiImpl: CidrDebuggerConsoleRemoteApi {
  override suspend fun getDebugConsoleTitle(sessionId: XDebugSessionId): String? {
    return getDebuggerConsole(sessionId)?.title
  }

  override suspend fun isShouldHideToolWindow(sessionId: XDebugSessionId): Boolean? {
    // A missing console answers false, not null.
    val console = getDebuggerConsole(sessionId) ?: return false
    return withContext(Dispatchers.EDT) {
      val consoleComponent = console.consoleEditor.contentComponent
      consoleComponent.getClientProperty(HIDE_TOOLWINDOW_ON_NEXT_INVOCATION) as? Boolean ?: false
    }
  }

  override suspend fun focusConsoleEditor(sessionId: XDebugSessionId, toolWindowWasVisible: Boolean) {
    val console = getDebuggerConsole(sessionId) ?: return
    withContext(Dispatchers.EDT) {
      val consoleComponent = console.consoleEditor.contentComponent
      // Stored inverted: toolWindowWasVisible=false stores true, asking for the tool window to be
      // hidden again.
      UiUtils.putUserData(consoleComponent, HIDE_TOOLWINDOW_ON_NEXT_INVOCATION, !toolWindowWasVisible)

      // Clear the flag once the console editor loses focus
      consoleComponent.addFocusListener(object : FocusAdapter() {
        override fun focusLost(e: FocusEvent) {
          // Self-removal means only the first focus loss after this call resets the flag.
          consoleComponent.removeFocusListener(this)
          UiUtils.putUserData(consoleComponent, HIDE_TOOLWINDOW_ON_NEXT_INVOCATION, false)
        }
      })
      consoleComponent.requestFocus()
    }
  }

  private fun getDebuggerConsole(sessionId: XDebugSessionId): LanguageConsoleView? {
    return findValue(sessionId)?.getCidrDebugProcess()?.debuggerConsole
  }
}

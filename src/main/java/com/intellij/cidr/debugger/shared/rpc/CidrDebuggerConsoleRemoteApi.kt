package com.intellij.cidr.debugger.shared.rpc

import com.intellij.platform.debugger.impl.rpc.XDebugSessionId

/**
 * What the frontend asks the backend about a session's debugger console.
 */
interface CidrDebuggerConsoleRemoteApi {
  suspend fun getDebugConsoleTitle(sessionId: XDebugSessionId): String?

  /** Whether the tool window is to be hidden on the next invocation (it was not visible when the console got focus). */
  suspend fun isShouldHideToolWindow(sessionId: XDebugSessionId): Boolean?

  suspend fun focusConsoleEditor(sessionId: XDebugSessionId, toolWindowWasVisible: Boolean)
}

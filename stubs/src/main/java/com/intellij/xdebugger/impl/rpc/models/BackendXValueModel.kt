// Stand-in for the host platform's backend value models: the debug sessions and values the frontend refers to by id.
// No frontend hands ids over here, so no id is known.
package com.intellij.xdebugger.impl.rpc.models

import com.intellij.platform.debugger.impl.rpc.XDebugSessionId
import com.intellij.platform.debugger.impl.rpc.XValueId
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.frame.XValue

class BackendXValueModel(val xValue: XValue) {
  companion object {
    fun findById(id: XValueId): BackendXValueModel? = null
  }
}

/** The session known under [sessionId]. */
fun findValue(sessionId: XDebugSessionId): XDebugSession? = null

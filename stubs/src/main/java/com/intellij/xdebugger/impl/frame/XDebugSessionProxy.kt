// Stand-in for the host platform's XDebugSessionProxy: the view side's handle of a debug session, with the session's data.
package com.intellij.xdebugger.impl.frame

import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.impl.XDebugSessionData
import java.util.Collections
import java.util.WeakHashMap

class XDebugSessionProxy private constructor(val session: XDebugSession, val sessionData: XDebugSessionData) {
  companion object {
    private val sessionData: MutableMap<XDebugSession, XDebugSessionData> = Collections.synchronizedMap(WeakHashMap())

    /** The proxy of the session; the data is one per session. */
    @JvmStatic
    fun of(session: XDebugSession): XDebugSessionProxy =
      XDebugSessionProxy(session, sessionData.getOrPut(session) { XDebugSessionData() })
  }
}

fun XDebugSession.asProxy(): XDebugSessionProxy = XDebugSessionProxy.of(this)

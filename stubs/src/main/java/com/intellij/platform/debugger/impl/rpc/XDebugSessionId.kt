// Stand-in for the host platform's XDebugSessionId: the id under which a debug session is known across the frontend
// and backend.
package com.intellij.platform.debugger.impl.rpc

data class XDebugSessionId(val id: Long)

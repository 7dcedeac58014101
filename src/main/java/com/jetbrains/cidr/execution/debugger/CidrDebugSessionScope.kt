@file:JvmName("CidrDebugSessionScope")

package com.jetbrains.cidr.execution.debugger

import com.intellij.xdebugger.XDebugSession
import kotlinx.coroutines.CoroutineScope

/**
 * The scope of the coroutines working for the session's native debug process; cancelled when the process ends.
 */
fun XDebugSession.getCidrCoroutineScope(): CoroutineScope =
  (debugProcess as? CidrDebugProcess)?.coroutineScope ?: error("Not a native debug session: $sessionName")

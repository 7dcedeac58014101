package com.jetbrains.cidr.execution.debugger

import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XSourcePosition

object CidrDebuggerUtil {
  /**
   * The text to show for a failed debugger command: the exception's message, else its class name.
   */
  @JvmStatic
  fun getExceptionMessage(e: Throwable): String = e.message?.takeIf { it.isNotBlank() } ?: e.javaClass.simpleName
}

/**
 * The native debug process of the session, null for a session of another debugger.
 */
@JvmName("getCidrDebugProcess")
fun getCidrDebugProcess(session: XDebugSession): CidrDebugProcess? = session.debugProcess as? CidrDebugProcess

@JvmName("getCidrDebugProcessOf")
fun XDebugSession.getCidrDebugProcess(): CidrDebugProcess? = getCidrDebugProcess(this)

/**
 * The session's current frame when it is a frame of the native debug process.
 */
fun getCidrCurrentStackFrame(session: XDebugSession): CidrStackFrame? = session.currentStackFrame as? CidrStackFrame

/**
 * The position the session stands at. A mixed-mode session shows the native position only when its current frame
 * is a native one, else no position.
 */
fun getCurrentPositionMixedModeAware(session: XDebugSession): XSourcePosition? =
  session.currentStackFrame.let { frame -> if (frame == null || frame is CidrStackFrame) session.currentPosition else null }

@JvmName("getCurrentPositionMixedModeAwareOf")
fun XDebugSession.getCurrentPositionMixedModeAware(): XSourcePosition? = getCurrentPositionMixedModeAware(this)

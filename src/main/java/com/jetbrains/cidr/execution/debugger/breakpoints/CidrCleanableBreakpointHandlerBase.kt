/*
 * Deletes the breakpoints of this handler's type that a subclass marks for removal, split between
 * a background read and a UI-thread write. cleanup filters the project's breakpoints inside a
 * non-blocking read action on the application executor. It then removes the matches in a write
 * action on the UI thread, in non-modal state.
 */
package com.jetbrains.cidr.execution.debugger.breakpoints

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.ReadAction
import com.intellij.util.concurrency.AppExecutorUtil
import com.intellij.util.containers.ContainerUtil
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.breakpoints.XBreakpointType
import com.jetbrains.cidr.execution.debugger.CidrBreakpointStatisticKind
import com.jetbrains.cidr.execution.debugger.CidrDebugProcess
import com.jetbrains.cidr.execution.debugger.backend.LLCodepoint

abstract class CidrCleanableBreakpointHandlerBase<T : XBreakpoint<*>, C : LLCodepoint>(
  process: CidrDebugProcess,
  type: Class<out XBreakpointType<T, *>>
) : CidrCodePointHandlerBase<T, C>(process, type) {

  /**
   * Called for each breakpoint of the handler's type, inside a read action on a background thread.
   */
  protected abstract fun shouldBreakpointBeRemoved(breakpoint: T): Boolean

  fun cleanup() {
    val manager = XDebuggerManager.getInstance(myProcess.project).breakpointManager

    ReadAction
      .nonBlocking<List<T>> {
        ContainerUtil.filter(manager.getBreakpoints(breakpointTypeClass)) { shouldBreakpointBeRemoved(it) }
      }
      .finishOnUiThread(ModalityState.NON_MODAL) { breakpoints ->
        if (breakpoints.isNotEmpty()) {
          ApplicationManager.getApplication().runWriteAction {
            breakpoints.forEach(manager::removeBreakpoint)
          }
        }
      }
      .submit(AppExecutorUtil.getAppExecutorService())
  }

  constructor(
    process: CidrDebugProcess,
    type: Class<out XBreakpointType<T, *>>,
    statisticKind: CidrBreakpointStatisticKind,
  ) : this(process, type) {
    this.statisticKind = statisticKind
  }
}

/*
 * Converts a debugger evaluation outcome into a watch-target result and completes the shared
 * deferred with it, so the awaiting coroutine learns whether the value can be watched.
 */
package com.jetbrains.cidr.execution.debugger.breakpoints

import com.intellij.xdebugger.evaluation.XDebuggerEvaluator
import com.intellij.xdebugger.frame.XValue
import com.jetbrains.cidr.execution.CidrDebuggerBundle
import com.jetbrains.cidr.execution.debugger.CidrWatchpointUtil
import com.jetbrains.cidr.execution.debugger.evaluation.CidrPhysicalValue
import kotlinx.coroutines.CompletableDeferred

/**
 * A callback that may be invoked after an evaluation of an expression to determine if it may be used as a watchpoint.
 */
class WatchTargetEvaluationCallback(private val deferred: CompletableDeferred<CidrWatchpointType.WatchTargetResult>) :
  XDebuggerEvaluator.XEvaluationCallback {
  override fun evaluated(result: XValue) {
    // Only a physical value that the watchpoint utility accepts becomes Addressable; anything else
    // yields a not-addressable problem.
    val target = if (result is CidrPhysicalValue && CidrWatchpointUtil.canAddWatchpoint(result))
      CidrWatchpointType.WatchTargetResult.Addressable(result)
    else {
      val message = CidrDebuggerBundle.message("debug.dataBreakpoint.error.notAddressable")
      CidrWatchpointType.WatchTargetResult.Problem(message)
    }
    deferred.complete(target)
  }

  override fun errorOccurred(errorMessage: String) {
    // Failures also complete the deferred, passing the debugger's message on as the problem.
    deferred.complete(CidrWatchpointType.WatchTargetResult.Problem(errorMessage))
  }
}

/*
 * Wraps the suspending data-breakpoint creation in a callable object that returns only the failure
 * text, so callers treat a null result as success.
 */
package com.jetbrains.cidr.execution.debugger.breakpoints

import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XDebugSession

/**
 * Requests the [session] to create a new data breakpoint based on the [request].
 */
internal class CreateDataBreakpoint(
  private val project: Project,
  private val session: XDebugSession,
  private val request: CidrWatchpointType.DataBreakpointRequest
) {
  suspend operator fun invoke(): String? {
    // A Created result maps to null, and a Failed result maps to its error message.
    return when (val result = CidrWatchpointType.createDataBreakpointSuspend(project, session, request)) {
      is CidrWatchpointType.DataBreakpointCreationResult.Created -> null
      is CidrWatchpointType.DataBreakpointCreationResult.Failed -> result.error
    }
  }
}

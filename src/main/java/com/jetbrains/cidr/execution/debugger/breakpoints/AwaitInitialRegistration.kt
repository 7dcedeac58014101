package com.jetbrains.cidr.execution.debugger.breakpoints

import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XDebuggerUtil
import com.intellij.xdebugger.breakpoints.XBreakpoint

/**
 * Removes a [watchpoint][breakpoint] from the list of BPs for the [project].
 */
internal class AwaitInitialRegistration(
  private val project: Project,
  private val breakpoint: XBreakpoint<CidrWatchpointType.CidrWatchpointProperties>
) {
  /**
   * Acts on the project's whole breakpoint list; nothing here checks that the breakpoint is still
   * registered.
   */
  operator fun invoke() {
    XDebuggerUtil.getInstance().removeBreakpoint(project, breakpoint)
  }
}

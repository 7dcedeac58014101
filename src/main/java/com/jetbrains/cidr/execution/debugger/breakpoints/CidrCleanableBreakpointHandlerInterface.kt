/*
 * Supplies a default cleanup for breakpoint handlers. Implementers give the breakpoint type, the
 * project and a removal predicate, and cleanup deletes every matching breakpoint of that type
 * inside a write action.
 */
package com.jetbrains.cidr.execution.debugger.breakpoints

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.breakpoints.XBreakpointType

/**
 * Interface for breakpoint handlers that can clean up their breakpoints.
 */
interface CidrCleanableBreakpointHandlerInterface<T : XBreakpoint<*>> {
  
  val breakpointType: Class<out XBreakpointType<T, *>>
  val project: Project
  
  fun shouldBreakpointBeRemoved(breakpoint: T): Boolean
  
  fun cleanup() {
    val breakpointManager = XDebuggerManager.getInstance(project).breakpointManager
    ApplicationManager.getApplication().runWriteAction {
      // filter builds a new list before forEach removes anything, so removal never iterates the
      // manager's own collection.
      breakpointManager.getBreakpoints(breakpointType).filter { 
        @Suppress("UNCHECKED_CAST")
        shouldBreakpointBeRemoved(it as T) 
      }.forEach { breakpointManager.removeBreakpoint(it) }
    }
  }
}

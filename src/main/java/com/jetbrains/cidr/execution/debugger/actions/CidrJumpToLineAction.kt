/*
 * Moves execution of the current thread to the line at the editor caret in a CIDR debug session.
 * The action returns one shared ActionHandler that holds no state. The handler enables it only
 * while the session is suspended, the driver supports jumping and a caret position exists. It
 * hides the action when there is no current session or the session is not CIDR. The perform method
 * passes the thread of the current stack frame, plus the caret's file and line, to the debug
 * process.
 */
package com.jetbrains.cidr.execution.debugger.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.impl.DebuggerSupport
import com.intellij.xdebugger.impl.XDebuggerUtilImpl
import com.intellij.xdebugger.impl.actions.DebuggerActionHandler
import com.intellij.xdebugger.impl.actions.XDebuggerActionBase
import com.intellij.xdebugger.impl.actions.XDebuggerSuspendedActionHandler
import com.jetbrains.cidr.execution.CidrDebuggerBundle
import com.jetbrains.cidr.execution.debugger.CidrDebugProcess
import com.jetbrains.cidr.execution.debugger.CidrStackFrame

class CidrJumpToLineAction : XDebuggerActionBase() {
    /**
     * The same handler instance serves every DebuggerSupport.
     */
    override fun getHandler(debuggerSupport: DebuggerSupport): DebuggerActionHandler = ActionHandler.INSTANCE

    init {
        templatePresentation.text = CidrDebuggerBundle.message("debug.jumpToLine.text")
        templatePresentation.description = CidrDebuggerBundle.message("debug.jumpToLine.tooltip")
    }

    private class ActionHandler : XDebuggerSuspendedActionHandler() {
        companion object {
            val INSTANCE = ActionHandler()
        }

        /**
         * All three checks must pass, and a null debug process counts as unsupported through the
         * comparison with true.
         */
        override fun isEnabled(session: XDebugSession, dataContext: DataContext?) = super.isEnabled(session, dataContext)
                && getDebugProcess(session)?.driverSupportsJumpToLine() == true
                && XDebuggerUtilImpl.getCaretPosition(session.project, dataContext) != null

        /**
         * This method reads the project's current session rather than the event's, and with no
         * session the action is hidden.
         */
        override fun isHidden(project: Project, event: AnActionEvent?) = XDebuggerManager.getInstance(project).currentSession
            ?.let { getDebugProcess(it) == null || super.isHidden(project, event) }
            ?: true

        override fun perform(session: XDebugSession, dataContext: DataContext?) {
            val position = XDebuggerUtilImpl.getCaretPosition(session.project, dataContext) ?: return
            val debugProcess = getDebugProcess(session) ?: return
            // The thread comes from the current frame, so nothing happens unless that frame is a
            // CidrStackFrame.
            val stackFrame = session.currentStackFrame as? CidrStackFrame ?: return

            debugProcess.jumpToLine(stackFrame.thread, position.file, position.line)
        }

        private fun getDebugProcess(session: XDebugSession) = session.debugProcess as? CidrDebugProcess
    }
}

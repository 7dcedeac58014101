/*
 * Toggles the debugger backend console of a CIDR debug session. The first invocation shows the
 * session tool window if it is hidden, selects the console tab and focuses its editor. A user-data
 * flag on the console content records that this action opened the window, so the next invocation
 * hides the window again. The update method shows the action only for CidrDebugProcess sessions
 * and puts the console's title into its text.
 */
package com.jetbrains.cidr.execution.debugger.actions

import com.intellij.execution.ui.RunContentManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.wm.IdeFocusManager
import com.intellij.openapi.wm.ToolWindow
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.impl.XDebugSessionImpl
import com.intellij.xdebugger.impl.ui.XDebugSessionTab
import com.jetbrains.cidr.execution.CidrDebuggerBundle
import com.jetbrains.cidr.execution.debugger.CidrDebugProcess

class CidrJumpToDebuggerConsoleAction : DumbAwareAction(CidrDebuggerBundle.message("debug.console.action.jumpToDebuggerConsole")) {
    companion object {
        private val HIDE_SESSION_TAB_ON_NEXT_INVOCATION = Key.create<Boolean>("HIDE_SESSION_TAB_ON_NEXT_INVOCATION")

        /**
         * The flag lives on the console content itself, and false is stored as null so the key is
         * removed rather than kept as false.
         */
        private var UserDataHolder.shouldHideSessionTabOnNextInvocation: Boolean
            get() = this.getUserData(HIDE_SESSION_TAB_ON_NEXT_INVOCATION) == true
            set(value) {
                this.putUserData(HIDE_SESSION_TAB_ON_NEXT_INVOCATION, if(value) true else null)
            }

        /**
         * Finds the tool window through the tab's run content descriptor, returning null when the
         * tab has no descriptor.
         */
        private fun getToolWindow(project: Project, sessionTab: XDebugSessionTab): ToolWindow? {
            val rcd = sessionTab.runContentDescriptor ?: return null
            return RunContentManager.getInstance(project).getToolWindowByDescriptor(rcd)
        }
    }

    /**
     * Prefers the session from the event's data context and falls back to the project's current
     * debug session.
     */
    internal val AnActionEvent.session: XDebugSession?
        get() = getData(XDebugSession.DATA_KEY) ?: project?.let(XDebuggerManager::getInstance)?.currentSession

    override fun update(e: AnActionEvent) {
        super.update(e)

        val debugProcess = e.session?.debugProcess as? CidrDebugProcess
        e.presentation.isEnabledAndVisible = debugProcess != null
        if (debugProcess != null) {
            e.presentation.text = CidrDebuggerBundle.message(
                "debug.console.action.jumpToDebuggerConsole.jumpTo0",
                debugProcess.debuggerConsole.title
            )
        }
    }

    override fun actionPerformed(e: AnActionEvent) {
        val debugProcess = e.session?.debugProcess as? CidrDebugProcess ?: return
        val session = debugProcess.session as? XDebugSessionImpl ?: return
        val sessionTab = session.sessionTab ?: return
        val debuggerConsoleContent = sessionTab.ui.findContent("DEBUGGER_BACKEND_CONSOLE") ?: return

        val toolWindow = getToolWindow(debugProcess.project, sessionTab)
        // Hiding happens only when the window is visible and the flag was set by an earlier show,
        // so a window the user opened is never hidden here.
        if (toolWindow != null && toolWindow.isVisible && debuggerConsoleContent.shouldHideSessionTabOnNextInvocation) {
            // The tool window was opened by the previous invocation, so hide it again
            toolWindow.hide {
                debuggerConsoleContent.shouldHideSessionTabOnNextInvocation = false
            }
            return
        }

        val consoleComponent = debugProcess.debuggerConsole.consoleEditor.contentComponent

        // The flag is set inside the show callback, so it is recorded only after the window is
        // actually shown; focus is also requested there because the component may not be showable
        // before.
        if (toolWindow != null && !toolWindow.isVisible) {
            toolWindow.show {
                debuggerConsoleContent.shouldHideSessionTabOnNextInvocation = true
                consoleComponent.requestFocusInWindow()
            }
        }

        // The tab is selected even when the window was already visible, and focus is requested
        // only if the console is still the selected content once selection completes.
        sessionTab.ui.selectAndFocus(debuggerConsoleContent, true, true).doWhenDone {
            // Move focus into the console input once its tab is selected
            if (debuggerConsoleContent.isSelected) {
                IdeFocusManager.findInstanceByComponent(consoleComponent).requestFocus(consoleComponent, true)
            }
        }
    }
}

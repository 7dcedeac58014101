/*
 * Action that brings up the debugger backend console of the current CIDR debug session. It finds
 * the session tab's content for that console and selects and focuses it, showing the tool window
 * first if it is hidden. A flag in that content's user data records that the action has just
 * revealed the console. When the tool window is visible and the flag is set, the next invocation
 * hides the tool window and clears the flag instead, so repeated invocations alternate between
 * showing and hiding.
 */
package com.jetbrains.cidr.execution.debugger.actions

import com.intellij.execution.ui.RunContentManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.wm.ToolWindow
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.impl.XDebugSessionImpl
import com.intellij.xdebugger.impl.ui.XDebugSessionTab
import com.jetbrains.cidr.execution.CidrDebuggerBundle
import com.jetbrains.cidr.execution.debugger.CidrDebugProcess

class CidrJumpToDebuggerConsoleAction : DumbAwareAction(
  CidrDebuggerBundle.message("debug.console.action.jumpToDebuggerConsole")) {

  /**
   * Prefers the session from the event's data context and falls back to the project's current
   * session. It is null when neither exists.
   */
  internal val AnActionEvent.session: XDebugSession?
    get() = getData(XDebugSession.DATA_KEY)
            ?: project?.let { XDebuggerManager.getInstance(it) }?.currentSession

  override fun update(e: AnActionEvent) {
    super.update(e)

    val debugProcess = e.session?.debugProcess as? CidrDebugProcess
    // The action is disabled unless the session's debug process is a CidrDebugProcess. When
    // enabled, the text names the debugger console's title.
    e.presentation.isEnabled = debugProcess != null
    if (debugProcess != null) {
      e.presentation.text = CidrDebuggerBundle.message("debug.console.action.jumpToDebuggerConsole.jumpTo0", debugProcess.debuggerConsole.title)
    }
  }

  override fun actionPerformed(e: AnActionEvent) {
    val debugProcess = e.session?.debugProcess as? CidrDebugProcess ?: return
    val sessionTab = (debugProcess.session as? XDebugSessionImpl)?.sessionTab ?: return

    // Nothing happens if the session tab has no content with this id.
    val debuggerConsoleContent = sessionTab.ui.findContent("DEBUGGER_BACKEND_CONSOLE") ?: return
    val toolWindow = getToolWindow(debugProcess.project, sessionTab)

    if (toolWindow != null && toolWindow.isVisible) {
      val shouldHideSessionTabOnNextInvocation = getShouldHideSessionTabOnNextInvocation(debuggerConsoleContent)
      if (shouldHideSessionTabOnNextInvocation) {
        toolWindow.hide {
          setShouldHideSessionTabOnNextInvocation(debuggerConsoleContent, false)
        }
        return
      }
    }

    val consoleComponent = debugProcess.debuggerConsole.consoleEditor.contentComponent

    // Showing a hidden tool window also sets the flag and requests focus once it is shown. The
    // selection below still runs in both cases.
    if (toolWindow != null && !toolWindow.isVisible) {
      toolWindow.show {
        setShouldHideSessionTabOnNextInvocation(debuggerConsoleContent, true)
        consoleComponent.requestFocusInWindow()
      }
    }

    sessionTab.ui.selectAndFocus(debuggerConsoleContent, true, true)
      .doWhenDone {
        consoleComponent.requestFocusInWindow()
        setShouldHideSessionTabOnNextInvocation(debuggerConsoleContent, true)
      }
  }

  companion object {
    private val HIDE_SESSION_TAB_ON_NEXT_INVOCATION = Key.create<Boolean>("HIDE_SESSION_TAB_ON_NEXT_INVOCATION")

    private fun getShouldHideSessionTabOnNextInvocation(holder: UserDataHolder): Boolean {
      return holder.getUserData(HIDE_SESSION_TAB_ON_NEXT_INVOCATION) == true
    }

    internal fun setShouldHideSessionTabOnNextInvocation(holder: UserDataHolder, value: Boolean) {
      // False is stored as null, which removes the entry. The getter compares with true, so a
      // missing value and false read the same.
      holder.putUserData(HIDE_SESSION_TAB_ON_NEXT_INVOCATION, if (value) true else null)
    }

    private fun getToolWindow(project: Project, sessionTab: XDebugSessionTab): ToolWindow? {
      val runContentDescriptor = sessionTab.runContentDescriptor ?: return null
      val manager = RunContentManager.getInstance(project)
      val toolWindow = manager.getToolWindowByDescriptor(runContentDescriptor)
      return toolWindow
    }
  }
}

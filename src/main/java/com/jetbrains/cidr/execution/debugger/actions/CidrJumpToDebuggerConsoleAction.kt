/*
 * Gives the debugger a single shortcut that toggles the backend console of a CIDR debug session.
 * The toggle state is a Boolean flag stored as user data on the console's Content. When the
 * session tool window is hidden, the action shows it, sets the flag and focuses the console. It
 * then selects the console tab and adds a one-shot focus listener that clears the flag. So a
 * repeated invocation while the console keeps focus hides the tool window again. Once focus moves
 * elsewhere, the next invocation jumps back to the console instead.
 */
package com.jetbrains.cidr.execution.debugger.actions

import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.execution.ui.RunContentManager
import com.intellij.execution.ui.RunnerLayoutUi
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.wm.ToolWindow
import com.intellij.ui.content.Content
import com.intellij.xdebugger.impl.XDebugSessionImpl
import com.intellij.xdebugger.impl.ui.DebuggerUIUtil
import com.intellij.xdebugger.impl.ui.XDebugSessionTab
import com.jetbrains.cidr.execution.CidrDebuggerBundle
import com.jetbrains.cidr.execution.debugger.CidrDebugProcess
import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent
import javax.swing.JComponent

// This action jumps to "Backend Console" tab of debug session. If the tab is already selected, it hides
// debug session tab to restore previous condition.
class CidrJumpToDebuggerConsoleAction : DumbAwareAction(CidrDebuggerBundle.message("debug.console.action.jumpToDebuggerConsole")) {
  /**
   * Update runs on a background thread. It only reads the session from the event and writes to the
   * presentation.
   */
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun update(e: AnActionEvent) {
    super.update(e)
    val session = DebuggerUIUtil.getSession(e)
    val process = session?.debugProcess
    val debugProcess = process as? CidrDebugProcess
    // The action exists only for CIDR debug processes. Its label names the current debugger
    // console's title, so the text follows whichever backend console the process has.
    e.getPresentation().setEnabledAndVisible(debugProcess != null)
    if (debugProcess != null) {
      e.getPresentation().setText(CidrDebuggerBundle.message("debug.console.action.jumpToDebuggerConsole.jumpTo0", debugProcess.getDebuggerConsole().getTitle()))
    }
  }

  override fun actionPerformed(e: AnActionEvent) {
    val session = DebuggerUIUtil.getSession(e)
    val process = session?.debugProcess
    val process1 = process as? CidrDebugProcess
    // The action does nothing when there is no CIDR process, the session is not an
    // XDebugSessionImpl, it has no tab, or the backend console content can be neither found nor
    // restored.
    if (process1 == null) {
      return
    }
    val debugProcess = process1
    val session1 = debugProcess.getSession()
    val impl = session1 as? XDebugSessionImpl
    if (impl != null) {
      val sessionTab1 = impl.getSessionTab()
      if (sessionTab1 != null) {
        val sessionTab2 = sessionTab1
        val ui = sessionTab2.getUi()
        val runnerLayoutUi: RunnerLayoutUi = ui
        val content = sessionTab2.findOrRestoreContentIfNeeded("DEBUGGER_BACKEND_CONSOLE")
                      ?: return
        val debuggerConsoleContent = content
        val project1 = debugProcess.getProject()
        val toolWindow = getToolWindow(project1, sessionTab2)
        // The hide branch needs all three conditions. Example: the first call shows the hidden
        // window and sets the flag. A second call with the console still focused then hides the
        // window and clears the flag once hiding completes.
        if (toolWindow != null && toolWindow.isVisible()
            && debuggerConsoleContent.getShouldHideSessionTabOnNextInvocation()) {
          toolWindow.hide { clearHideFlag(debuggerConsoleContent) }
          return
        }
        val contentComponent = debugProcess.getDebuggerConsole().getConsoleEditor().getContentComponent()
        val consoleComponent: JComponent = contentComponent
        // The flag is set only inside the show callback. When the window was already visible, the
        // action merely selects the console and never arms the hide.
        if (toolWindow != null && !toolWindow.isVisible()) {
          toolWindow.show { markHideFlagAndFocus(debuggerConsoleContent, consoleComponent) }
        }
        // The console is selected and focused even right after a show. Once selection completes,
        // the console is focused and watched for focus loss.
        runnerLayoutUi.selectAndFocus(debuggerConsoleContent, true, true)
          .doWhenDone { focusAndWatch(consoleComponent, debuggerConsoleContent) }
      }
    }
  }

  companion object {
    /**
     * A missing entry reads as false, so no flag has to be initialised.
     */
    private val HIDE_SESSION_TAB_ON_NEXT_INVOCATION: Key<Boolean> =
      Key.create<Boolean>("HIDE_SESSION_TAB_ON_NEXT_INVOCATION")

    private fun UserDataHolder.getShouldHideSessionTabOnNextInvocation(): Boolean {
      return getUserData(HIDE_SESSION_TAB_ON_NEXT_INVOCATION) == true
    }

    private fun UserDataHolder.setShouldHideSessionTabOnNextInvocation(value: Boolean) {
      // False is stored as null, which removes the entry rather than keeping an explicit false.
      putUserData(HIDE_SESSION_TAB_ON_NEXT_INVOCATION, if (value) true else null)
    }

    private fun getToolWindow(project: Project, sessionTab: XDebugSessionTab): ToolWindow? {
      // Returns null when the tab has no run content descriptor. Otherwise the result is the run
      // content manager's lookup for that descriptor, which may itself be null.
      val runContentDescriptor: RunContentDescriptor = sessionTab.getRunContentDescriptor() ?: return null
      val manager = RunContentManager.getInstance(project)
      return manager.getToolWindowByDescriptor(runContentDescriptor)
    }

    private fun clearHideFlag(debuggerConsoleContent: Content) {
      debuggerConsoleContent.setShouldHideSessionTabOnNextInvocation(false)
    }

    private fun markHideFlagAndFocus(debuggerConsoleContent: Content, consoleComponent: JComponent) {
      debuggerConsoleContent.setShouldHideSessionTabOnNextInvocation(true)
      consoleComponent.requestFocus()
    }

    private fun focusAndWatch(consoleComponent: JComponent, debuggerConsoleContent: Content) {
      // The listener removes itself on the first focus loss, so each invocation adds at most one
      // clear-on-blur. Leaving the console disarms the next hide.
      consoleComponent.addFocusListener(object : FocusAdapter() {
        override fun focusLost(e: FocusEvent?) {
          consoleComponent.removeFocusListener(this)
          debuggerConsoleContent.setShouldHideSessionTabOnNextInvocation(false)
        }
      })
      consoleComponent.requestFocus()
    }
  }
}

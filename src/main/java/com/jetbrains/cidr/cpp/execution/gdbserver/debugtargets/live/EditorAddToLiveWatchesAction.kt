/*
 * Editor action that adds text taken from the editor to the live watches table instead of the
 * ordinary watches. update hides the action unless the session proxy's data has
 * LIVE_WATCHES_ENABLED set to true, and otherwise defers to the base class. The shared Handler is
 * enabled only when the session's debug process is a LiveWatchesProcess. Once the text to evaluate
 * resolves, it switches to the EDT in the session's coroutine scope, finds the session tab's live
 * watches table and adds the expression there. The action is drawn as a button with text.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets.live

import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.ex.CustomComponentAction
import com.intellij.openapi.actionSystem.impl.ActionButtonWithText
import com.intellij.openapi.application.EDT
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.impl.DebuggerSupport
import com.intellij.xdebugger.impl.XDebugSessionImpl
import com.intellij.xdebugger.impl.actions.XDebuggerActionBase
import com.intellij.xdebugger.impl.actions.handlers.XAddToWatchesFromEditorActionHandler
import com.intellij.xdebugger.impl.actions.handlers.XDebuggerActionHandler
import com.intellij.xdebugger.impl.ui.DebuggerUIUtil
import com.jetbrains.cidr.execution.debugger.getCidrCoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import javax.swing.JComponent

class EditorAddToLiveWatchesAction : XDebuggerActionBase(), CustomComponentAction {
  override fun update(event: AnActionEvent) {
    val sessionProxy = DebuggerUIUtil.getSessionProxy(event)
    // Comparing with true treats a missing proxy, missing session data or an unset key as
    // disabled.
    if (LIVE_WATCHES_ENABLED.get(sessionProxy?.sessionData) == true) {
      super.update(event)
    }
    else {
      event.presentation.setEnabledAndVisible(false)
    }
  }

  /**
   * The same stateless handler object serves every DebuggerSupport.
   */
  override fun getHandler(debuggerSupport: DebuggerSupport): XDebuggerActionHandler = Handler

  private object Handler : XAddToWatchesFromEditorActionHandler() {
    override fun isEnabled(session: XDebugSession, dataContext: DataContext): Boolean = session.debugProcess is LiveWatchesProcess && super.isEnabled(session, dataContext)

    override fun perform(session: XDebugSession, dataContext: DataContext) {
      // The text arrives asynchronously, and a null result means there is nothing to add.
      getTextToEvaluate(dataContext, session).onSuccess { text ->
        if (text != null) {
          // Runs on the EDT because it touches the Swing table, within the session's own coroutine
          // scope.
          session.getCidrCoroutineScope().launch(Dispatchers.EDT) {
            // If the session is not an XDebugSessionImpl or its tab holds no table, the safe calls
            // give null and the expression is dropped.
            val liveWatchesTreeTable = LiveWatchesTreeTable.findLiveWatchesTreeTable((session as? XDebugSessionImpl)?.sessionTab?.ui)
            liveWatchesTreeTable?.addLiveExpression(text)
          }
        }
      }
    }
  }

  override fun createCustomComponent(presentation: Presentation, place: String): JComponent {
    return ActionButtonWithText(this, presentation, place, ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE);
  }
}

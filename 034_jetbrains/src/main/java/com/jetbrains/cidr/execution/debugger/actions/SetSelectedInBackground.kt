/*
 * Switches one debugger value between raw and formatted display as a cancellable background task.
 * It records the choice on the value, then on the UI thread clears the node's inlays and caches
 * and rebuilds its tree presentation.
 */
package com.jetbrains.cidr.execution.debugger.actions

import com.intellij.openapi.application.EDT
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.frame.XValuePlace
import com.intellij.xdebugger.impl.inline.XDebuggerInlayUtil
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeImpl
import com.jetbrains.cidr.execution.CidrDebuggerBundle
import com.jetbrains.cidr.execution.debugger.CidrDebugProcessRawViewSupport
import com.jetbrains.cidr.execution.debugger.backend.LLValue
import com.jetbrains.cidr.execution.debugger.evaluation.CidrPhysicalValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun setSelectedInBackground(
  session: XDebugSession,
  rawViewSupport: CidrDebugProcessRawViewSupport,
  llValue: LLValue,
  state: Boolean,
  node: XValueNodeImpl,
  physicalValue: CidrPhysicalValue,
) = withBackgroundProgress(session.project, CidrDebuggerBundle.message("action.CIDR.Debugger.ViewRawValue.progressTitle"), true) {
  rawViewSupport.setRawViewEnabled(llValue, state)
  // Stores the chosen state on the value under the rawViewSelected key, next to the backend switch
  // made just above.
  llValue.putUserData(rawViewSelected, state)

  // Clearing inlays, resetting caches and updating the node touch UI state, so they run on the EDT
  // only after the backend switch has finished.
  withContext(Dispatchers.EDT) {
    XDebuggerInlayUtil.getInstance(session.project).clearInlays(node.loadedChildren)

    physicalValue.resetCaches()
    // Children are cleared before the presentation is recomputed, so the node drops its old
    // entries and rebuilds them in the new view mode.
    node.invokeNodeUpdate {
      node.clearChildren()
      physicalValue.computePresentation(node, XValuePlace.TREE)
    }
  }
}

/*
 * Offers an action in the debugger value tree that shows the selected variable in the hexdump
 * memory view. It is visible in CIDR debug sessions only. It is enabled only for physical values
 * whose data is ready and that are not invalid pointers. Performing it brings the memory view tab
 * forward and focuses its component. It then points the view's goto-address panel at the chosen
 * value.
 */
package com.jetbrains.cidr.execution.debugger.actions

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware
import com.intellij.ui.content.Content
import com.intellij.xdebugger.impl.XDebugSessionImpl
import com.intellij.xdebugger.impl.ui.DebuggerUIUtil
import com.intellij.xdebugger.impl.ui.tree.actions.XDebuggerTreeActionBase
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeImpl
import com.jetbrains.cidr.execution.debugger.CidrDebugProcess
import com.jetbrains.cidr.execution.debugger.backend.LLValueData
import com.jetbrains.cidr.execution.debugger.evaluation.CidrPhysicalValue
import com.jetbrains.cidr.execution.debugger.memory.GotoAddressPanel

class ShowInMemoryViewAction : XDebuggerTreeActionBase(), DumbAware {
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun update(e: AnActionEvent) {
    super.update(e)
    val currentSession = DebuggerUIUtil.getSession(e)
    // Visibility depends only on the session kind. Per-node enabling is left to isEnabled.
    e.getPresentation().setVisible(currentSession != null && currentSession.debugProcess is CidrDebugProcess)
  }

  protected override fun isEnabled(node: XValueNodeImpl, e: AnActionEvent): Boolean {
    if (!super.isEnabled(node, e)) {
      return false
    }
    val valueContainer = node.getValueContainer()
    val value = valueContainer as? CidrPhysicalValue ?: return false
    if (!value.isValueDataAvailable()) {
      return false
    }
    val preparedVarData: LLValueData = value.getPreparedVarData()
    val data = preparedVarData
    // For example, a plain int is always enabled, a valid pointer is enabled, and an invalid
    // pointer is disabled.
    return !data.isPointer() || data.isValidPointer()
  }

  protected override fun perform(node: XValueNodeImpl, nodeName: String, e: AnActionEvent) {
    val valueContainer = node.getValueContainer()
    val value = valueContainer as? CidrPhysicalValue ?: return
    if (!value.isValueDataAvailable()) {
      return
    }
    val process = value.getProcess()
    val debugProcess: CidrDebugProcess = process
    // With no hexdump panel on the process there is nothing to show, so the action stops before
    // any tab is touched.
    val hexdumpViewPanel = debugProcess.getHexdumpViewPanel() ?: return
    val memoryViewPanel = hexdumpViewPanel
    val gotoAddressPanel = memoryViewPanel.getGotoAddressPanel()
    val gotoAddressPanel1: GotoAddressPanel = gotoAddressPanel
    val debugSession = debugProcess.getSession()
    if (debugSession is XDebugSessionImpl) {
      val sessionTab = debugSession.getSessionTab()
      if (sessionTab != null) {
        // The memory view content is looked up by its id in the session tab's layout.
        val memoryViewContent: Content? = sessionTab.ui.findContent("DEBUGGER_MEMORY_VIEW")
        val memoryViewComponent = memoryViewPanel.getPreferredFocusableComponent()
        sessionTab.ui.selectAndFocus(memoryViewContent, true, true)
          .doWhenDone { memoryViewComponent.requestFocus() }
      }
    }
    // Navigation runs even when the session is not an XDebugSessionImpl or has no tab. In that
    // case the view moves to the value, but no tab is selected.
    gotoAddressPanel1.navigateToValue(value, true)
  }
}

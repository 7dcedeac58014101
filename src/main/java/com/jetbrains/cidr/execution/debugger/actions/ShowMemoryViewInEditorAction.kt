/*
 * Reopens the debugger's memory (hexdump) view as an editor tab and carries over the address
 * expression typed into the panel's goto field. It finds the CidrDebugProcess through the event's
 * debug session. While it reopens the file, it marks the file with CLOSING_TO_REOPEN and always
 * clears the mark afterwards.
 */
package com.jetbrains.cidr.execution.debugger.actions

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.impl.ui.DebuggerUIUtil
import com.jetbrains.cidr.execution.debugger.CidrDebugProcess
import com.jetbrains.cidr.execution.debugger.MemoryViewPanel
import com.jetbrains.cidr.execution.debugger.getCidrDebugProcess
import com.jetbrains.cidr.execution.debugger.memory.GotoAddressPanel

class ShowMemoryViewInEditorAction : AnAction() {
  override fun actionPerformed(e: AnActionEvent) {
    val debugProcess = e.getDebugProcess() ?: return

    val project = debugProcess.project

    // Without a hexdump panel, or a file behind its editor, there is nothing to reopen.
    val hexdumpViewPanel: MemoryViewPanel = debugProcess.hexdumpViewPanel ?: return
    val file: VirtualFile = hexdumpViewPanel.fileEditor.file ?: return

    file.withClosingToReopen {
      // The file opens with focus, and only the first returned editor is used; if none opens, the
      // block ends early.
      val editor: FileEditor = FileEditorManager.getInstance(project).openFile(file, true).firstOrNull() ?: return@withClosingToReopen
      val gotoAddressPanel: GotoAddressPanel? = GotoAddressPanel.GOTO_ADDRESS_FILE_EDITOR_KEY[editor]
      val expression = hexdumpViewPanel.gotoAddressPanel.inputComponent.expressionInput.expression
      // The expression is copied and evaluated only when the new editor has a goto panel and the
      // old expression is not blank.
      if (gotoAddressPanel != null && expression.expression.isNotBlank()) {
        gotoAddressPanel.inputComponent.expressionInput.expression = expression
        gotoAddressPanel.inputComponent.performEvaluateAction()
      }
    }
  }

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    val debugProcess = e.getDebugProcess()
    val memoryViewFile: VirtualFile? = debugProcess?.hexdumpViewPanel?.fileEditor?.file

    // The action is visible during any CIDR debug session but enabled only once a memory view file
    // exists.
    e.presentation.isVisible = debugProcess != null
    e.presentation.isEnabled = memoryViewFile != null
  }

  private fun AnActionEvent.getDebugProcess(): CidrDebugProcess? {
    val session: XDebugSession = DebuggerUIUtil.getSession(this) ?: return null

    return getCidrDebugProcess(session)
  }

  private fun VirtualFile.withClosingToReopen(action: () -> Unit) {
    putUserData(FileEditorManagerImpl.CLOSING_TO_REOPEN, true)

    try {
      action()
    } finally {
      // The finally block removes the mark even if opening the editor throws.
      putUserData(FileEditorManagerImpl.CLOSING_TO_REOPEN, null)
    }
  }
}

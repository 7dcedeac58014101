/*
 * Reopens the current CIDR debug session's memory view file in the editor area, then restores the
 * address the view last navigated to. While the file is opened, it is marked with the file editor
 * manager's closing-to-reopen user data key. A finally block removes that mark even if opening
 * throws. The action is visible whenever the current session runs a CidrDebugProcess. It is
 * enabled only when that process has a memory view panel backed by a file.
 */
package com.jetbrains.cidr.execution.debugger.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import com.jetbrains.cidr.execution.debugger.CidrDebugProcess
import com.jetbrains.cidr.execution.debugger.getMemoryViewPanel
import com.jetbrains.cidr.execution.debugger.memory.GotoAddressPanel

class MoveMemoryViewToEditorAction : AnAction() {

  override fun actionPerformed(e: AnActionEvent) {
    val debugProcess = getDebugProcess(e) ?: return
    val project = debugProcess.project

    val memoryViewPanel = debugProcess.getMemoryViewPanel() ?: return
    val editor = memoryViewPanel.fileEditor
    val file = editor.file ?: return

    withClosingToReopen(file) {
      val openedEditor = FileEditorManager.getInstance(project).openFile(file, true)
        .firstOrNull() ?: return@withClosingToReopen
      // The newly opened editor carries its own goto-address panel, found through this key.
      // Navigation is skipped when that panel is absent or when the old panel has no last
      // navigated value.
      val gotoAddressPanel = GotoAddressPanel.GOTO_ADDRESS_FILE_EDITOR_KEY.get(openedEditor)
      val lastNavigatedValue = memoryViewPanel.gotoAddressPanel.lastNavigatedValue
      if (gotoAddressPanel != null && lastNavigatedValue != null) {
        gotoAddressPanel.navigateToValue(lastNavigatedValue)
      }
    }
  }

  override fun update(e: AnActionEvent) {
    val debugProcess = getDebugProcess(e)
    val memoryViewFile = debugProcess
      ?.getMemoryViewPanel()
      ?.fileEditor
      ?.file

    e.presentation.isVisible = debugProcess != null
    e.presentation.isEnabled = memoryViewFile != null
  }

  private fun getDebugProcess(e: AnActionEvent): CidrDebugProcess? {
    val debugSession = getCurrentSession(e) ?: return null
    return debugSession.debugProcess as? CidrDebugProcess
  }

  private fun getCurrentSession(e: AnActionEvent): XDebugSession? {
    return e.getProject()?.let { XDebuggerManager.getInstance(it) }?.currentSession
  }

  // Marks the file as closing-to-reopen only while the action runs
  private fun withClosingToReopen(file: VirtualFile, action: () -> Unit) {
    file.putUserData(FileEditorManagerImpl.CLOSING_TO_REOPEN, true)
    try {
      action()
    } finally {
      file.putUserData(FileEditorManagerImpl.CLOSING_TO_REOPEN, null)
    }
  }
}

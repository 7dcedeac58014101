/*
 * Defines an action that reloads Natvis files in each open debug session that can reload them.
 * update runs on a background thread and shows the action only when Natvis renderers are enabled
 * and the current session allows a reload. actionPerformed first saves open Natvis documents so
 * the reload reads their current text. It then launches one reload per eligible session in that
 * session's coroutine scope, reports the counts of loaded and failed files, and hides the reload
 * toolbar.
 */
package com.jetbrains.cidr.execution.debugger.actions

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.ui.MessageType
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.impl.ui.DebuggerUIUtil
import com.jetbrains.cidr.execution.CidrDebuggerBundle
import com.jetbrains.cidr.execution.debugger.CidrDebuggerSettings
import com.jetbrains.cidr.execution.debugger.backend.lldb.formatters.reloadNatvisFilesWithProgress
import com.jetbrains.cidr.execution.debugger.formatters.natvis.NatVisFileType
import com.jetbrains.cidr.execution.debugger.getCidrDebugProcess
import kotlinx.coroutines.launch

open class NatvisReloadAction : DumbAwareAction() {
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = CidrDebuggerSettings.getInstance().isLLDBNatvisRenderersEnabled
                                         && NatvisReloadToolbarService.canReloadNatvis(DebuggerUIUtil.getSession(e)?.getCidrDebugProcess())
  }

  override fun actionPerformed(e: AnActionEvent) {
    // The setting is checked again here because it may have changed since update last ran.
    if (!CidrDebuggerSettings.getInstance().isLLDBNatvisRenderersEnabled) return

    val project = e.project ?: return

    FileDocumentManager.getInstance().apply {
      saveDocuments { document ->
        getFile(document)?.fileType == NatVisFileType.INSTANCE
      }
    }
    XDebuggerManager.getInstance(project).debugSessions.mapNotNull { session ->
      session.getCidrDebugProcess()?.takeIf(NatvisReloadToolbarService::canReloadNatvis)
    }.forEach { debugProcess ->
      debugProcess.coroutineScope.launch {
        // A null result shows no message. Otherwise, a result with no failures gives an info
        // message, and any failure gives a warning with both counts.
        reloadNatvisFilesWithProgress(debugProcess, true)?.let {
          when {
            it.failedToLoad.isEmpty() -> debugProcess.session.reportMessage(CidrDebuggerBundle.message("natvis.reload.finished.successful", it.successfullyLoaded.size), MessageType.INFO)
            else -> debugProcess.session.reportMessage(CidrDebuggerBundle.message("natvis.reload.finished.withError", it.successfullyLoaded.size, it.failedToLoad.size), MessageType.WARNING)
          }
        }
      }
    }

    // The toolbar is hidden as soon as the reloads are launched, without waiting for them to
    // finish.
    NatvisReloadToolbarService.getInstance(project).showToolbar = false
  }
}

package com.jetbrains.cidr.execution.debugger

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XDebugSession
import com.jetbrains.cidr.execution.debugger.memory.CidrMemoryDoc

/**
 * The debugger views show the registers the disassembly refers to while the disassembly is open: opening or
 * closing its file asks the [session]'s views to show the values anew.
 */
internal class DisasmFileEditorListener(
  private val disasmDoc: CidrMemoryDoc<*>,
  private val session: XDebugSession,
) : FileEditorManagerListener {
  override fun fileOpened(source: FileEditorManager, file: VirtualFile) {
    if (file == disasmDoc.virtualFile) session.rebuildViews()
  }

  override fun fileClosed(source: FileEditorManager, file: VirtualFile) {
    if (file == disasmDoc.virtualFile) session.rebuildViews()
  }
}

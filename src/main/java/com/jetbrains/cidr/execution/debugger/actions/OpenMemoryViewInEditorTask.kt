/*
 * Opens a memory view file in an editor and focuses it. When the opened editor carries a
 * goto-address panel, it is navigated to the value last navigated to in the given memory view
 * panel. The resulting editor therefore shows the same location as the panel it was opened from.
 */
package com.jetbrains.cidr.execution.debugger.actions

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.execution.debugger.MemoryViewPanel
import com.jetbrains.cidr.execution.debugger.memory.GotoAddressPanel

private class OpenMemoryViewInEditorTask(
  private val project: Project,
  private val file: VirtualFile,
  private val memoryViewPanel: MemoryViewPanel
) : () -> Unit {
  override fun invoke() {
    val editors = FileEditorManager.getInstance(project).openFile(file, true)
    // Only the first editor returned by openFile is used. If none are returned, nothing is
    // navigated.
    val editor = editors.firstOrNull() ?: return
    val fileEditor = editor
    val gotoAddressPanel = GotoAddressPanel.GOTO_ADDRESS_FILE_EDITOR_KEY.get(fileEditor)
    val lastNavigatedValue = memoryViewPanel.gotoAddressPanel.lastNavigatedValue
    // Navigation is skipped when the editor has no panel under the key, or when the source panel
    // has never navigated anywhere.
    if (gotoAddressPanel != null && lastNavigatedValue != null) {
      gotoAddressPanel.navigateToValue(lastNavigatedValue)
    }
  }
}

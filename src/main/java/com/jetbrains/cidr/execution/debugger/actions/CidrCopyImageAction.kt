/*
 * Copies the image shown in the image viewer dialog by delegating to the dialog's image UI when
 * that UI is a CopyProvider.
 */
package com.jetbrains.cidr.execution.debugger.actions

import com.intellij.ide.CopyProvider
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware

class CidrCopyImageAction : AnAction(), DumbAware {
  /**
   * Updates run on a background thread.
   */
  override fun getActionUpdateThread() = ActionUpdateThread.BGT
  override fun update(e: AnActionEvent) {
    val dialog = CidrImageViewerDialog.getDialog(e)
    if (dialog == null) {
      e.presentation.isEnabledAndVisible = false
      return
    }

    val copyProvider = dialog.imageUi as? CopyProvider
    e.presentation.isVisible = copyProvider?.isCopyVisible(e.dataContext) ?: false
    // Enabling requires both the provider's consent and a currently loaded image.
    e.presentation.isEnabled = copyProvider?.isCopyEnabled(e.dataContext) ?: false && dialog.currentImage != null
  }

  override fun actionPerformed(e: AnActionEvent) {
    val dialog = CidrImageViewerDialog.getDialog(e)
    // Nothing happens without a dialog or a copy-capable UI.
    val copyProvider = dialog?.imageUi as? CopyProvider ?: return
    copyProvider.performCopy(e.dataContext)
  }
}

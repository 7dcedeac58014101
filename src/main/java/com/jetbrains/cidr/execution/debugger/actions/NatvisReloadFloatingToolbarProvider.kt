/*
 * Shows a floating editor toolbar holding one reload action, with visibility set by the project's
 * NatvisReloadToolbarService rather than auto-hiding. register follows the service's flag and
 * shows or hides the component on the EDT. Pressing Esc clears that flag, which then hides the
 * toolbar through the same subscription.
 */
package com.jetbrains.cidr.execution.debugger.actions

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.EDT
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.toolbar.floating.FloatingToolbarComponent
import com.intellij.openapi.editor.toolbar.floating.FloatingToolbarProvider
import com.intellij.openapi.editor.toolbar.floating.isInsideMainEditor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NatvisReloadFloatingToolbarProvider : FloatingToolbarProvider {
  // Visibility is driven by the service state, see collectShouldShow
  override val autoHideable: Boolean = false

  override val actionGroup: ActionGroup = DefaultActionGroup(ReloadNatvisFloatingAction())

  override fun register(dataContext: DataContext, component: FloatingToolbarComponent, parentDisposable: Disposable) {
    val project = dataContext.getData(CommonDataKeys.PROJECT) ?: return

    // The subscription ends when parentDisposable is disposed; without a project no subscription
    // is made.
    NatvisReloadToolbarService.getInstance(project).collectShouldShow(parentDisposable) { shouldShow ->
      withContext(Dispatchers.EDT) {
        if (shouldShow) {
          component.scheduleShow()
        }
        else {
          component.scheduleHide()
        }
      }
    }
  }

  override fun onHiddenByEsc(dataContext: DataContext) {
    val project = dataContext.getData(CommonDataKeys.PROJECT) ?: return
    // The flag is per project, so Esc in one editor hides the toolbar in every editor until a
    // later edit sets it again.
    NatvisReloadToolbarService.getInstance(project).showToolbar = false
  }

  override suspend fun isApplicableAsync(dataContext: DataContext): Boolean {
      if (!isInsideMainEditor(dataContext)) {
          return false
      }
      // A null editor makes the comparison below false.
      val editor = dataContext.getData(CommonDataKeys.EDITOR)

      // Only regular main editors are supported
      return editor?.editorKind == EditorKind.MAIN_EDITOR
  }
}

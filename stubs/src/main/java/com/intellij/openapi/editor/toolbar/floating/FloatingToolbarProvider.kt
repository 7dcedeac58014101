// Stand-in for the host platform's FloatingToolbarProvider: a toolbar shown over an editor, registered under
// com.intellij.editorFloatingToolbarProvider.
package com.intellij.openapi.editor.toolbar.floating

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext

interface FloatingToolbarProvider {
  /** Whether the toolbar hides by itself when the mouse leaves the editor. */
  val autoHideable: Boolean

  val actionGroup: ActionGroup

  fun register(dataContext: DataContext, component: FloatingToolbarComponent, parentDisposable: Disposable) {}

  fun onHiddenByEsc(dataContext: DataContext) {}

  suspend fun isApplicableAsync(dataContext: DataContext): Boolean = true
}

/** Whether the data context is of an editor (the main editors are the only editors here). */
fun isInsideMainEditor(dataContext: DataContext): Boolean = dataContext.getData(CommonDataKeys.EDITOR) != null

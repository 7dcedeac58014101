/*
 * Base for dumb-aware clangd toolbar actions that open an input dialog prefilled with a
 * project-held value and store whatever the user confirms. Subclasses supply getValue and
 * setValue; askAndSet connects them through the dialog. The button shows as selected whenever the
 * stored value is non-empty.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Toggleable
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.NlsSafe
import javax.swing.Icon

abstract class SetClangdProjectData<T: Any>(
  @NlsSafe val actionText: String,
  val actionIcon: Icon,
  @NlsSafe val dialogMessage: String,
  @NlsSafe val dialogTitle: String
) : DumbAwareAction(), Toggleable {
  override fun actionPerformed(e: AnActionEvent) {
    askAndSet(e)
    // The selection state is recomputed after storing, so clearing the value to empty unselects
    // the button at once.
    Toggleable.setSelected(e.presentation, isToggled(e))
  }

  override fun update(e: AnActionEvent) {
    super.update(e)
    e.presentation.apply {
      text = actionText
      icon = actionIcon
    }
    // Selection comes from the stored value, so a value changed by another action still shows
    // correctly here.
    Toggleable.setSelected(e.presentation, isToggled(e))
  }

  fun askAndSet(e: AnActionEvent) {
    // With no project the action does nothing.
    e.project?.let { project ->
      val current = getValue(project, e.dataContext)
      val newPath = Messages.showInputDialog(
          project,
          dialogMessage,
          getDialogTitle(project, e.dataContext),
          AllIcons.Actions.Annotate,
          current,
          null)
      // Cancelling the dialog returns null and leaves the value untouched, while an empty entry
      // still reaches setValue.
      if (newPath != null) {
        setValue(project, e.dataContext, newPath)
      }
    }
  }

  protected open fun getDialogTitle(project: Project, dc: DataContext): String {
    return dialogTitle
  }

  protected abstract fun getValue(project: Project, dc: DataContext): String
  protected abstract fun setValue(project: Project, dc: DataContext, text: String)

  /**
   * Only a non-empty value counts as selected; no project counts as not selected.
   */
  protected fun isToggled(e: AnActionEvent): Boolean {
    return e.project?.let { project ->
      getValue(project, e.dataContext).isNotEmpty()
    } ?: false
  }
}

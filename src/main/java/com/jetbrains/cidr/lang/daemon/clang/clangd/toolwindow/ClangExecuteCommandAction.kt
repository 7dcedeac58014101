/*
 * Opens the clangd command dialog for the event's project and does nothing when there is none;
 * being dumb-aware, it stays available while indexing runs.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.jetbrains.cidr.lang.daemon.ClangdBundle

class ClangExecuteCommandAction : DumbAwareAction(
  ClangdBundle.message("execute.command.action.text"),
  ClangdBundle.message("execute.command.action.description"),
  AllIcons.Actions.RunAnything
) {

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    ClangCommandDialog(project).show()
  }
}

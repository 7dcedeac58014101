/*
 * Defines a toolbar action, usable during indexing, that opens a new ClangCommandDialog for the
 * current project each time it is performed.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.jetbrains.cidr.lang.daemon.ClangdBundle

class ClangExecuteCommandAction : DumbAwareAction(
    ClangdBundle.message("execute.command.action.text"),
    ClangdBundle.message("execute.command.action.description"),
    AllIcons.Actions.Run_anything) {
  override fun actionPerformed(e: AnActionEvent) {
    // An event with no project makes the action do nothing.
    val project = e.project ?: return
    ClangCommandDialog(project).show()
  }
}

package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.jetbrains.cidr.lang.daemon.ClangdBundle

/**
 * Opens the editor of the C++20 module map that clangd holds; Send in it pushes the edited map.
 */
class ClangChangeModuleMapAction : DumbAwareAction(
  ClangdBundle.message("change.module.map.action.text"),
  ClangdBundle.message("change.module.map.action.description"),
  AllIcons.Actions.Edit
) {

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    ClangModifyModuleMapDialog(project).show()
  }
}

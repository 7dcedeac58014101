/*
 * Action that asks the project's clang language service to dump its server state; as a plain
 * AnAction it is not marked usable during indexing.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider

internal class ClangdDumpServerState : AnAction() {
  override fun actionPerformed(e: AnActionEvent) {
    if(e.project != null) {
      // The ?. chain skips the dump when there is no provider or ifStarted is null.
      ClangLanguageServiceProvider.getProvider(e.project!!)?.ifStarted?.debugDumpServerState()
    }
  }

  override fun update(e: AnActionEvent) {
    // The presentation is reset on every update call.
    e.presentation.text = "Dump Server State"
    e.presentation.icon = AllIcons.General.Information
  }

}

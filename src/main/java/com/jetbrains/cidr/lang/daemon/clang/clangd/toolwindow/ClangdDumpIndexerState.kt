/*
 * Action that asks the indexer of the project's clang provider to dump its server state. It does
 * nothing when the project, provider or indexer is missing.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider

internal class ClangdDumpIndexerState : DumbAwareAction() {
    override fun actionPerformed(e: AnActionEvent) {
        if (e.project != null) {
            ClangLanguageServiceProvider.getProvider(e.project!!)?.ifStartedIndexer?.debugDumpServerState()
        }
    }

    override fun update(e: AnActionEvent) {
        // Uses the same text and icon as ClangdDumpServerState, so the two actions look alike.
        e.presentation.text = "Dump Server State"
        e.presentation.icon = AllIcons.General.Information
    }
}

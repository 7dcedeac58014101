/*
 * Defines an IDE action that asks the project's indexer, looked up with a statefulness flag, to
 * print its server state, and does nothing without a project.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction

private class ClangdDumpIndexerState(val isStateful: Boolean) : DumbAwareAction() {
    override fun actionPerformed(e: AnActionEvent) {
        if (e.project == null) return
        // A null result from getIfStartedIndexer skips printing; isStateful is passed through
        // unchanged.
        getIfStartedIndexer(e.project!!, isStateful)
            ?.printServerState()
    }

    /**
     * Text and icon are fixed, whatever the project state.
     */
    override fun update(e: AnActionEvent) {
        e.presentation.text = "Dump Server State"
        e.presentation.icon = AllIcons.General.Information
    }

    override fun getActionUpdateThread(): ActionUpdateThread {
        return ActionUpdateThread.EDT
    }
}

package com.jetbrains.cidr.lang.daemon.clang.clangd.ui

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.openapi.wm.StatusBarWidgetFactory
import com.jetbrains.cidr.lang.daemon.ClangdBundle
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.annotations.NonNls

/**
 * Puts the clangd indexer's widget on the status bar; the widget follows the indexer itself, so it
 * is there also while no indexer runs.
 */
internal class ClangdIndexerWidgetFactory : StatusBarWidgetFactory {
  override fun getId(): String = ID

  override fun getDisplayName(): String = ClangdBundle.message("clangd.indexer.widget.name")

  override fun createWidget(project: Project, scope: CoroutineScope): StatusBarWidget = ClangdIndexerWidget(project, scope)

  companion object {
    @NonNls
    const val ID: String = "ClangdIndexer"
  }
}

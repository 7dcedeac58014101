/*
 * Fills the clangd tool window with its tabs and reports whether a given tab is the one currently
 * selected.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.content.ContentManager
import com.jetbrains.cidr.lang.daemon.ClangdBundle
import com.jetbrains.cidr.lang.dfa.contextSensitive.OCSourceGliderService

/**
 * Shared window id: the show action registers the window under it and isPanelActive looks it up.
 */
const val CLANGD_TOOLWINDOW_ID = "clangd"

fun createPanels(project: Project, contentManager: ContentManager) {
  contentManager.apply {
    val logPanel = factory.createContent(ClangdLogPanel(project), ClangdBundle.message("language.cpp.clangd.info.panel.log.title"), false)
    addContent(logPanel)
    // The log tab is added first and selected, so it is the tab shown when the window opens.
    setSelectedContent(logPanel)

    addContent(factory.createContent(ClangdIndexerPanel(project), ClangdBundle.message("language.cpp.clangd.info.panel.indexing.title"), false))
    addContent(factory.createContent(ClangdInfoPanel(project), ClangdBundle.message("language.cpp.clangd.info.panel.info.title"), false))
    addContent(factory.createContent(ClangdASTPanel(project), ClangdBundle.message("language.cpp.clangd.info.panel.ast.title"), false))
    addContent(factory.createContent(ClangdTokensPanel(project), ClangdBundle.message("language.cpp.clangd.info.panel.tokens.title"), false))
    addContent(factory.createContent(ClangdTimingsPanel(project), ClangdBundle.message("language.cpp.clangd.info.panel.timings.title"), false))

    // The RML log tab exists only when OCSourceGliderService logging is enabled.
    if (OCSourceGliderService.logEnabled()) {
      addContent(factory.createContent(RMLLogPanel(project), ClangdBundle.message("language.cpp.clangd.info.panel.rml.title"), false))
    }
  }
}

fun isPanelActive(project: Project, panelName: String): Boolean {
  val window = ToolWindowManager.getInstance(project).getToolWindow(CLANGD_TOOLWINDOW_ID) ?: return false
  // Matching is on display name, which is the bundle-localized title, so callers must pass that
  // same message. The result is false if the window or tab is missing.
  val content = window.contentManager.contents.firstOrNull { it.displayName == panelName } ?: return false
  return window.contentManager.isSelected(content)
}

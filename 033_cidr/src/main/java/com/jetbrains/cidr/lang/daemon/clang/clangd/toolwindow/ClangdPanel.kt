/*
 * Builds the tabs of the clangd tool window and reports whether a given panel's tab is the
 * selected one. createPanels fills a ContentManager with one content per panel in a fixed order.
 * isPanelActive later finds that window through CLANGD_TOOLWINDOW_ID and matches tabs by the
 * runtime class of their component, so it relies on each panel being the direct component of its
 * content.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.content.ContentManager
import com.jetbrains.cidr.lang.daemon.ClangdBundle
import org.jetbrains.annotations.NonNls
import kotlin.reflect.KClass

@NonNls
const val CLANGD_TOOLWINDOW_ID = "clangd"

fun createPanels(project: Project, contentManager: ContentManager) {
  contentManager.factory.createContent(ClangdLogPanel(project), ClangdBundle.message("language.cpp.clangd.info.panel.log.title"), false).also {
    contentManager.addContent(it)
    contentManager.setSelectedContent(it)
  }
  // The indexing tab is selected right after the log tab, so it is the one left selected when
  // creation finishes; the six tabs after it are added without selection.
  contentManager.factory.createContent(ClangdIndexerPanel(project), ClangdBundle.message("language.cpp.clangd.info.panel.indexing.title"), false).also {
    contentManager.addContent(it)
    contentManager.setSelectedContent(it)
  }
  contentManager.addContent(contentManager.factory.createContent(ClangdInfoPanel(project), ClangdBundle.message("language.cpp.clangd.info.panel.info.title"), false))
  contentManager.addContent(contentManager.factory.createContent(ClangdASTPanel(project), ClangdBundle.message("language.cpp.clangd.info.panel.ast.title"), false))
  contentManager.addContent(contentManager.factory.createContent(ClangdTokensPanel(project), ClangdBundle.message("language.cpp.clangd.info.panel.tokens.title"), false))
  contentManager.addContent(contentManager.factory.createContent(ClangdTimingsPanel(project), ClangdBundle.message("language.cpp.clangd.info.panel.timings.title"), false))
  contentManager.addContent(contentManager.factory.createContent(ClangdCaretPanel(project), ClangdBundle.message("language.cpp.clangd.info.panel.caret.title"), false))
  contentManager.addContent(contentManager.factory.createContent(RMLLogPanel(project), ClangdBundle.message("language.cpp.clangd.info.panel.rml.title"), false))
}

/**
 * Returns false when the window, its content manager or its contents are missing, or when no tab
 * holds a component of this class.
 */
fun <T : ClangdPanelBase> isPanelActive(project: Project, cls: KClass<T>): Boolean {
  val twManager = ToolWindowManager.getInstance(project)
  val window = twManager.getToolWindow(CLANGD_TOOLWINDOW_ID) ?: return false
  val contentManager = window.contentManager ?: return false
  val contents = contentManager.contents ?: return false
  for (content in contents) {
    // This is exact class equality, so a subclass of cls does not match. Only the first matching
    // tab is checked, so a later tab of the same class is never looked at.
    if (content.component::class == cls) {
      return contentManager.isSelected(content)
    }
  }
  return false
}

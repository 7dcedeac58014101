package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.idea.startApplication
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.wm.ToolWindowManager
import com.jetbrains.cidr.lang.daemon.ClangdBundle
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class ShowClangdToolWindowActionTest {
  @Test
  fun showRegistersTheWindowOnceWithItsTabsAndCloseHidesIt(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val event = AnActionEvent.createFromDataContext("test", null, SimpleDataContext.builder().add(CommonDataKeys.PROJECT, project).build())

    repeat(2) { ShowClangdToolWindowAction().actionPerformed(event) }

    val window = ToolWindowManager.getInstance(project).getToolWindow(CLANGD_TOOLWINDOW_ID)!!
    assertTrue(window.isAvailable && window.isActive)
    val info = ClangdBundle.message("language.cpp.clangd.info.panel.info.title")
    val ast = ClangdBundle.message("language.cpp.clangd.info.panel.ast.title")
    val tokens = ClangdBundle.message("language.cpp.clangd.info.panel.tokens.title")
    assertEquals(listOf(info, ast, tokens), window.contentManager.contents.map { it.displayName })
    assertFalse(isPanelActive(project, tokens))
    window.contentManager.setSelectedContent(window.contentManager.findContent(tokens))
    assertTrue(isPanelActive(project, tokens))
    assertFalse(isPanelActive(project, ast))

    CloseClangdToolWindowAction().actionPerformed(event)
    assertFalse(window.isVisible)
  }
}

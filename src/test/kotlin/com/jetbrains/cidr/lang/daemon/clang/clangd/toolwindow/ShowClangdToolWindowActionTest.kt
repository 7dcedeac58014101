/*
 * Runs the registered ShowClangdToolWindow action twice on an opened project. It then checks that
 * there is one clangd tool window, available, holding six tabs in a fixed order with each tab
 * once. The Log panel must be the active one.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.idea.startApplication
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.wm.ToolWindowManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class ShowClangdToolWindowActionTest {
  @Test
  fun showingTwiceGivesOneClangdWindowWithEachTabOnceAndTheLogSelected(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val action = ActionManager.getInstance().getAction("ShowClangdToolWindow")!!
    // The data context holds only the project, keyed by the PROJECT data key's name.
    val context = SimpleDataContext.getSimpleContext(mapOf(CommonDataKeys.PROJECT.name to project), null)

    // Running the action a second time must not add tabs again.
    repeat(2) { action.actionPerformed(AnActionEvent.createFromDataContext("test", null, context)) }

    val window = ToolWindowManager.getInstance(project).getToolWindow(CLANGD_TOOLWINDOW_ID)!!
    assertEquals(listOf("Log", "Indexing", "Info", "AST", "Tokens", "Timings"), window.contentManager.contents.map { it.displayName })
    assertTrue(window.isAvailable)
    assertTrue(isPanelActive(project, "Log"))
    // The Tokens tab exists but is not the active panel.
    assertEquals(false, isPanelActive(project, "Tokens"))
  }
}

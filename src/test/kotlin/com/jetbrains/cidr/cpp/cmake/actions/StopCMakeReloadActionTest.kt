/*
 * Checks that the stop-reload action's enabled state follows the workspace's reload events,
 * published synchronously on the project message bus so each update sees them at once.
 */
package com.jetbrains.cidr.cpp.cmake.actions

import com.intellij.idea.startApplication
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspaceListener
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class StopCMakeReloadActionTest {
  @Test
  fun `enabled only while a CMake reload runs`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    // Each call builds a fresh event and presentation, so the result reflects only what update
    // decides at that moment.
    fun enabled() = AnActionEvent(SimpleDataContext.getProjectContext(project), Presentation(), ActionPlaces.MAIN_MENU)
      .also { StopCMakeReloadAction().update(it) }.presentation.isEnabled
    val events = project.messageBus.syncPublisher(CMakeWorkspaceListener.TOPIC)

    val before = enabled()
    events.reloadingStarted()
    val during = enabled()
    // Finishing the reload, with false passed, disables the action again.
    events.reloadingFinished(false)

    assertEquals(listOf(false, true, false), listOf(before, during, enabled()))
  }
}

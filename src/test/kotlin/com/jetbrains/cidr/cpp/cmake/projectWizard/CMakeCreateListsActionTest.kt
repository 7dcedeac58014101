package com.jetbrains.cidr.cpp.cmake.projectWizard

import com.intellij.idea.startApplication
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.vfs.LocalFileSystem
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class CMakeCreateListsActionTest {
  @Test
  fun `offered from the main menu while the project directory has no CMakeLists`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    fun shown(place: String) = AnActionEvent(SimpleDataContext.getProjectContext(project), Presentation(), place)
      .also { CMakeCreateListsAction().update(it) }.presentation.isEnabledAndVisible
    assertTrue(shown(ActionPlaces.MAIN_MENU))
    assertFalse(shown("ProjectViewPopup"))
    val lists = Files.writeString(dir.resolve("CMakeLists.txt"), "project(p)\n")
    LocalFileSystem.getInstance().refreshAndFindFileByPath(lists.toString())
    assertFalse(shown(ActionPlaces.MAIN_MENU))
  }
}

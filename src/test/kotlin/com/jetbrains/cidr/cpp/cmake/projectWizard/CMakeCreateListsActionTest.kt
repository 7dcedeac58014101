/*
 * Tests CMakeCreateListsAction and its step. The action is shown from the main menu only while the
 * project directory lacks a CMakeLists.txt. The step writes CMakeLists.txt from the files in a
 * directory and quotes paths that hold a blank.
 */
package com.jetbrains.cidr.cpp.cmake.projectWizard

import com.intellij.idea.startApplication
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.util.Disposer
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
    // Builds an event for the project at the given place, runs update on it, and reads whether the
    // action ends up enabled and visible.
    fun shown(place: String) = AnActionEvent(SimpleDataContext.getProjectContext(project), Presentation(), place)
      .also { CMakeCreateListsAction().update(it) }.presentation.isEnabledAndVisible
    assertTrue(shown(ActionPlaces.MAIN_MENU))
    // The project view popup never offers it, even with no CMakeLists.txt present.
    assertFalse(shown("ProjectViewPopup"))
    val lists = Files.writeString(dir.resolve("CMakeLists.txt"), "project(p)\n")
    // Refreshing makes the virtual file system see the new file, so the next update finds it.
    LocalFileSystem.getInstance().refreshAndFindFileByPath(lists.toString())
    assertFalse(shown(ActionPlaces.MAIN_MENU))
  }

  @Test
  fun `a path with a blank is written quoted, one without as it is`(@TempDir dir: Path) {
    startApplication(emptyList())
    Files.createDirectories(dir.resolve("my src"))
    Files.writeString(dir.resolve("my src/main.c"), "int main(void) { return 0; }\n")
    Files.writeString(dir.resolve("my src/util.h"), "")
    Files.writeString(dir.resolve("util.c"), "")
    // The step gets a fresh disposable and a callback that does nothing.
    val step = CMakeCreateListsStepAdapter(Disposer.newDisposable(), {})
    step.prepareDirectories(LocalFileSystem.getInstance().refreshAndFindFileByPath(dir.toString())!!)
    step.createProject()
    val text = Files.readString(dir.resolve("CMakeLists.txt"))
    // The directory holding the header is added as an include directory, quoted because of its
    // blank.
    assertTrue("include_directories(\"my src\")" in text, text)
    // Sources are listed one per line with eight spaces of indent, the closing parenthesis follows
    // the last one, and the header sits between neither.
    assertTrue("\n        \"my src/main.c\"\n        util.c)" in text, text)
  }
}

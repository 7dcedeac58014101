/*
 * Tests the two static checks of the load action. isCMakeLists accepts the CMakeLists.txt file but
 * rejects another source file, a directory and null. canLoadWorkspace rejects a null project.
 */
package com.jetbrains.cidr.cpp.cmake.actions

import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class LoadCMakeProjectActionTest {
  @Test
  fun loadsFromCMakeListsWhileNoOtherModelOwnsTheProject(@TempDir dir: Path) {
    Files.writeString(dir.resolve("CMakeLists.txt"), "project(demo)\n")
    Files.writeString(dir.resolve("main.cpp"), "int main() {}\n")
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val fs = LocalFileSystem.getInstance()

    assertTrue(LoadCMakeProjectAction.isCMakeLists(fs.findFileByNioFile(dir.resolve("CMakeLists.txt"))))
    assertFalse(LoadCMakeProjectAction.isCMakeLists(fs.findFileByNioFile(dir.resolve("main.cpp"))))
    assertFalse(LoadCMakeProjectAction.isCMakeLists(fs.findFileByNioFile(dir)))
    assertFalse(LoadCMakeProjectAction.isCMakeLists(null))

    assertFalse(LoadCMakeProjectAction.canLoadWorkspace(null))
    assertTrue(LoadCMakeProjectAction.canLoadWorkspace(project), "nothing is loaded yet")
    // canLoadWorkspace stays true both before any workspace is linked and after the project's own
    // CMake workspace is linked, so that workspace does not count as another model owning the
    // project.
    CMakeWorkspace.getInstance(project).linkCMakeProject(dir.toFile())
    assertTrue(LoadCMakeProjectAction.canLoadWorkspace(project), "the project's own CMake workspace")
  }
}

/*
 * Tests the action that adds files to a CMake project in two setups. The first calls update
 * directly with a hand-built data context of virtual files and reads the resulting presentation.
 * The second opens a real project, runs the action by its ID and checks the edited CMakeLists.txt.
 */
package com.jetbrains.cidr.cpp.cmake.actions

import com.intellij.idea.openProject
import com.intellij.idea.performAction
import com.intellij.idea.startApplication
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.progress.awaitThreadScopes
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

class CMakeAddFileToProjectActionTest {
  @Test
  fun offersSourcesAndHeadersFromOutsideTheProjectAndNamesASingleOne(@TempDir dir: Path) {
    val projectDir = Files.createDirectories(dir.resolve("app"))
    Files.writeString(projectDir.resolve("CMakeLists.txt"), "cmake_minimum_required(VERSION 3.10)\nproject(demo)\n")
    // The candidate files live in a sibling directory, outside the linked project root.
    val outside = Files.createDirectories(dir.resolve("outside"))
    val source = Files.writeString(outside.resolve("extra.cpp"), "")
    val header = Files.writeString(outside.resolve("extra.h"), "")
    val notes = Files.writeString(outside.resolve("notes.txt"), "")
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(projectDir)
    CMakeWorkspace.getInstance(project).linkCMakeProject(projectDir.toFile())
    // Resolves each path through the local file system, failing the test through !! if one is not
    // found. It then runs update on a fresh event and returns that event's presentation.
    fun update(vararg paths: Path): Presentation {
      val files = paths.map { LocalFileSystem.getInstance().findFileByNioFile(it)!! }.toTypedArray()
      val context = SimpleDataContext.builder().add(CommonDataKeys.PROJECT, project).add(CommonDataKeys.VIRTUAL_FILE_ARRAY, files).build()
      val event = AnActionEvent.createFromDataContext("test", null, context)
      CMakeAddFileToProjectAction().update(event)
      return event.presentation
    }

    // the text file and the directory are dropped, so the one source left is named
    val single = update(source, notes, outside)
    assertTrue(single.isEnabledAndVisible)
    // With one candidate left, the presentation text quotes that file's name.
    assertTrue(single.text!!.contains("'extra.cpp'"), single.text)
    // A source and a header together still enable the action.
    assertTrue(update(source, header).isEnabledAndVisible)
    // With no source or header among the files, the action is not both enabled and visible.
    assertFalse(update(notes, outside).isEnabledAndVisible)
  }

  @Test
  fun addsALooseSourceOfALoadedProjectToItsTarget(@TempDir dir: Path) {
    // The executable lists only main.c, so extra.c is a loose source in the loaded project.
    Files.writeString(dir.resolve("CMakeLists.txt"), "cmake_minimum_required(VERSION 3.10)\nproject(demo C)\nadd_executable(app main.c)\n")
    Files.writeString(dir.resolve("main.c"), "int main(void) { return 0; }\n")
    Files.writeString(dir.resolve("extra.c"), "")
    startApplication(emptyList())
    val project = openProject(dir)

    // main.c already belongs to target app, so performing the action on it returns false.
    assertFalse(performAction("CMake.AddFileToProject", project, dir.resolve("main.c").toString()))
    assertTrue(performAction("CMake.AddFileToProject", project, dir.resolve("extra.c").toString()))
    // Waits for background work started by the action before reading the file back.
    awaitThreadScopes()
    // extra.c is appended to the argument list of the existing add_executable command.
    assertTrue(Files.readString(dir.resolve("CMakeLists.txt")).contains("add_executable(app main.c extra.c)"))
  }
}

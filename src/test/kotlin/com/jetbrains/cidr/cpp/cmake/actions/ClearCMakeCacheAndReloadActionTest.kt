/*
 * Runs the clear-cache-and-reload action on a linked, trusted project and checks three effects.
 * The files in the generation directory are removed, CMake generates again and writes a new
 * CMakeCache.txt, and a listener on the workspace topic receives generationDirCleared exactly once
 * for that directory.
 */
package com.jetbrains.cidr.cpp.cmake.actions

import com.intellij.ide.impl.TrustedProjects
import com.intellij.idea.startApplication
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspaceListener
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class ClearCMakeCacheAndReloadActionTest {
  @Test
  fun theActionDeletesTheGenerationDirectoryTellsListenersAndGeneratesAgain(@TempDir dir: Path) {
    Files.writeString(dir.resolve("CMakeLists.txt"), "cmake_minimum_required(VERSION 3.10)\nproject(demo NONE)\n")
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    CMakeWorkspace.getInstance(project).linkCMakeProject(dir.toFile())
    val generationDir = dir.resolve("cmake-build-debug")
    // Writing here needs cmake-build-debug to exist already after linking; the file's absence
    // afterwards shows the directory was cleared.
    val stale = Files.writeString(generationDir.resolve("stale.txt"), "")
    val cleared = mutableListOf<Path>()
    // The subscription is made before the action runs, so the event published during it is
    // recorded.
    project.messageBus.connect().subscribe(CMakeWorkspaceListener.TOPIC, object : CMakeWorkspaceListener {
      override fun generationDirCleared(generationDir: Path) {
        cleared.add(generationDir)
      }
    })

    TrustedProjects.setTrusted(project, true)
    val context = SimpleDataContext.builder().add(CommonDataKeys.PROJECT, project).build()
    ClearCMakeCacheAndReloadAction().actionPerformed(AnActionEvent.createFromDataContext("test", null, context))

    assertFalse(Files.exists(stale))
    assertTrue(Files.exists(generationDir.resolve("CMakeCache.txt")))
    // Both sides go through toRealPath so that a symlinked temp directory cannot cause a false
    // mismatch; the list must hold exactly one entry.
    assertEquals(listOf(generationDir.toRealPath()), cleared.map { it.toRealPath() })
  }
}

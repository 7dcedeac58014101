/*
 * Checks how `OpenXcodeProjectAction.findProjectFile` picks the file to open in a chosen folder.
 * Project and workspace folders are added step by step, and the pick is read after each step.
 */
package com.jetbrains.cidr.project

import com.intellij.idea.startApplication
import com.intellij.openapi.vfs.LocalFileSystem
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class OpenXcodeProjectActionTest {
  @Test
  fun `a chosen folder opens its one workspace, else its one project, and nothing when the choice is unclear`(@TempDir dir: Path) {
    startApplication(emptyList())
    val fs = LocalFileSystem.getInstance()
    // The folder is refreshed recursively and synchronously, so folders just created on disk are
    // visible before the search. The function yields the chosen file's name, or null.
    fun projectFileName() = OpenXcodeProjectAction.findProjectFile(fs.refreshAndFindFileByPath(dir.toString())!!.also { it.refresh(false, true) })?.name

    Files.createDirectories(dir.resolve("App.xcodeproj"))
    assertEquals("App.xcodeproj", projectFileName())
    Files.createDirectories(dir.resolve("App.xcworkspace"))
    // Once a workspace is present, it is chosen over the project.
    assertEquals("App.xcworkspace", projectFileName())
    Files.createDirectories(dir.resolve("Other.xcworkspace"))
    // With two workspaces the choice is unclear, so nothing is returned.
    assertNull(projectFileName())
  }
}

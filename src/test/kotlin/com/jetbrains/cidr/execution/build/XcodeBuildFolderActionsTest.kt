package com.jetbrains.cidr.execution.build

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.cidr.xcode.XcodeEx
import com.jetbrains.cidr.xcode.model.DerivedDataLocation
import com.jetbrains.cidr.xcode.model.XcodeMetaData
import com.jetbrains.cidr.xcode.plist.Plist
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class XcodeBuildFolderActionsTest {
  /** The task-runner test's made-up Xcode and app project, opened as the project's Xcode project, derived data kept in [dir]. */
  private fun project(dir: File): Project {
    val project = XcodeProjectTaskRunnerTest().configuration(dir, File(dir, "arguments")).target.file.project
    XcodeEx.setShouldUseDerivedBuildLocationInTests(null)
    XcodeEx.setDerivedDataLocation(DerivedDataLocation.createFromXcodeSettings(
      Plist(mapOf("IDECustomDerivedDataLocation" to File(dir, "DerivedData").path))))
    val xcodeproj = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(File(dir, "project/App.xcodeproj"))!!
    XcodeMetaData.getInstance(project).reopenWithProjectOrWorkspaceFile(xcodeproj)
    return project
  }

  /** Updates the action for the project; performs it when it is enabled. Tells whether it was. */
  private fun perform(action: AnAction, project: Project): Boolean {
    val e = AnActionEvent.createFromDataContext("test", null, DataContext { if (it == CommonDataKeys.PROJECT.name) project else null })
    action.update(e)
    if (e.presentation.isEnabled) action.actionPerformed(e)
    return e.presentation.isEnabled
  }

  /** The Build folder of the project's own folder in the derived data (the project's name and a hash of its path). */
  private fun buildFolder(project: Project, dir: File): File {
    val folder = XcodeBuild.getDerivedBuildFolder(project)!!
    assertEquals("Build", folder.name)
    assertEquals(File(dir, "DerivedData"), folder.parentFile.parentFile)
    assertTrue(folder.parentFile.name.startsWith("App-"), folder.path)
    return folder
  }

  @Test
  fun `the show action is enabled once the project's derived build folder exists`(@TempDir dir: File) {
    val project = project(dir)
    val folder = buildFolder(project, dir)
    assertFalse(perform(ShowXcodeBuildFolderAction(), project))
    assertTrue(folder.mkdirs())
    // revealing the folder is left to the system's file manager, which is not here
    assertTrue(perform(ShowXcodeBuildFolderAction(), project))
    assertTrue(folder.isDirectory)
  }

  @Test
  fun `the clean action deletes the project's derived build folder and nothing beside it`(@TempDir dir: File) {
    val project = project(dir)
    val folder = buildFolder(project, dir)
    File(folder, "Products/Debug/App.app").mkdirs()
    val index = File(folder.parentFile, "Index.noindex")
    index.mkdirs()
    assertTrue(perform(CleanXcodeBuildFolderAction(), project))
    val deadline = System.currentTimeMillis() + 10_000
    while (folder.exists() && System.currentTimeMillis() < deadline) Thread.sleep(20)
    assertFalse(folder.exists())
    assertTrue(index.isDirectory)
    // and with the folder gone there is nothing to clean any more
    assertFalse(perform(CleanXcodeBuildFolderAction(), project))
  }
}

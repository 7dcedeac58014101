/*
 * Tests the actions that mark directories as library or excluded roots. The first test calls
 * `CidrMarkLibraryRootAction` and `CidrMarkExcludeRootAction` directly on a bare project, passing
 * hand-built `AnActionEvent` objects. It shows that the actions are enabled only once
 * `CidrRootConfiguration` is enabled for the module, and that marks land in that configuration's
 * lists. The other two tests open real CMake projects and run the registered actions by id through
 * `performAction`. They read the result from the workspace model: `HeaderSearchPathRootEntity`
 * entries for library roots and `OCWorkspaceModelRootsBuilder.excludedSourceUrls` for excluded
 * ones. In each test `startApplication` must run before a project is opened.
 */
package com.jetbrains.cidr.project

import com.intellij.idea.openProject
import com.intellij.idea.performAction
import com.intellij.idea.startApplication
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.module.Module
import com.intellij.openapi.progress.BackgroundTaskQueue
import com.intellij.openapi.progress.awaitThreadScopes
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.project.workspace.OCWorkspaceModelRootsBuilder
import com.jetbrains.cidr.project.workspace.model.HeaderSearchPathRootEntity
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.CleanupMode
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.writeText

class CidrMarkRootActionTest {
  @Test
  fun marksSelectedDirectoriesInTheRootConfigurationOfEnabledModulesOnly(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    // The module the events carry; it answers its name and the opened project.
    val module = object : Module {
      override fun getName() = "app"
      override fun getProject(): Project = project
    }
    val libs = LocalFileSystem.getInstance().findFileByNioFile(Files.createDirectory(dir.resolve("libs")))!!
    val build = LocalFileSystem.getInstance().findFileByNioFile(Files.createDirectory(dir.resolve("build")))!!
    // The data context holds only the module and the selected files, under the keys the actions
    // read, with the project-view popup as the place.
    fun event(vararg files: VirtualFile) = AnActionEvent(
      SimpleDataContext.getSimpleContext(mapOf(PlatformCoreDataKeys.MODULE.name to module,
                                               CommonDataKeys.VIRTUAL_FILE_ARRAY.name to files), null),
      Presentation(), "ProjectViewPopup")

    val library = CidrMarkLibraryRootAction()
    // A new event is built on each call, so the result reflects only the latest `update`.
    fun enabled() = event(libs).also(library::update).presentation.isEnabled
    // The action is disabled while root configuration is off for the module.
    assertFalse(enabled())
    // Enabling root configuration for this module alone is enough to turn the action on.
    CidrRootConfiguration.setEnabledFor(module, true)
    assertTrue(enabled())

    library.actionPerformed(event(libs))
    CidrMarkExcludeRootAction().actionPerformed(event(build))
    val configuration = CidrRootConfiguration.getInstance(project)
    // The configuration holds `java.io.File` values, so the virtual files are converted through
    // their NIO paths before comparing.
    assertEquals(listOf(libs.toNioPath().toFile()), configuration.getLibraryRoots())
    assertEquals(listOf(build.toNioPath().toFile()), configuration.getExcludeRoots())
  }

  @Test // CTest may still be listing the tests in the build directory when the test ends
  fun `a loaded CMake project's module takes the library and excluded roots marked on its folders, one copy each through four updates`(@TempDir(cleanup = CleanupMode.NEVER) dir: Path) {
    // The target compiles gen/g.cpp, so gen holds a project source; it is still excluded later.
    dir.resolve("CMakeLists.txt").writeText("cmake_minimum_required(VERSION 3.10)\nproject(p CXX)\nadd_executable(app main.cpp gen/g.cpp)\n")
    dir.resolve("main.cpp").writeText("int main() { return 0; }\n")
    val libs = Files.createDirectory(dir.resolve("libs")).toString()
    val vendor = Files.createDirectory(dir.resolve("vendor")).toString()
    val docs = Files.createDirectory(dir.resolve("docs")).toString()
    val gen = Files.createDirectory(dir.resolve("gen"))
    gen.resolve("g.cpp").writeText("int g() { return 1; }\n")
    startApplication(emptyList())
    val project = openProject(dir)

    // `performAction` returns false when the action refuses; here the marked directory is the
    // project folder itself.
    assertFalse(performAction("Cidr.MarkExcludeRoot", project, dir.toString()), "the module's own content root")
    assertTrue(performAction("Cidr.MarkLibraryRoot", project, libs))
    assertTrue(performAction("Cidr.MarkLibraryRoot", project, vendor))
    assertTrue(performAction("Cidr.MarkExcludeRoot", project, gen.toString()))
    assertTrue(performAction("Cidr.MarkExcludeRoot", project, docs))
    // Both excluded folders are reported, including gen with its compiled source; they are
    // compared as sets because their order is not checked.
    assertEquals(setOf(gen.toString(), docs), OCWorkspaceModelRootsBuilder.excludedSourceUrls(project).map { it.presentableUrl }.toSet())
    // each update keeps one copy of each library root
    val model = WorkspaceModel.getInstance(project).currentSnapshot
    // Library roots keep the order they were marked in: libs, then vendor.
    assertEquals(listOf(libs, vendor), model.entities(HeaderSearchPathRootEntity::class.java).map { it.url.presentableUrl }.toList())
  }

  @Test // CTest may still be listing the tests in the build directory when the test ends
  fun `a marked library root is in the module's libraries once, through reloads, and cannot be marked again`(@TempDir(cleanup = CleanupMode.NEVER) dir: Path) {
    dir.resolve("CMakeLists.txt").writeText("cmake_minimum_required(VERSION 3.10)\nproject(p C)\nadd_executable(app main.c)\n")
    dir.resolve("main.c").writeText("int main(void) { return 0; }\n")
    val libs = Files.createDirectory(dir.resolve("libs")).toString()
    val more = Files.createDirectory(dir.resolve("more")).toString()
    startApplication(emptyList())
    val project = openProject(dir)

    assertTrue(performAction("Cidr.MarkLibraryRoot", project, libs))
    assertTrue(performAction("Cidr.MarkLibraryRoot", project, more))
    // After each reload the test waits for coroutine scopes and queued background tasks, so the
    // reload is finished before the next step or check.
    repeat(2) {
      assertTrue(performAction("CMake.ReloadCMakeProject", project, null))
      awaitThreadScopes()
      BackgroundTaskQueue.waitForQueuedTasks()
    }
    // A directory already marked as a library root cannot be marked again; the action returns
    // false.
    assertFalse(performAction("Cidr.MarkLibraryRoot", project, libs))
    val model = WorkspaceModel.getInstance(project).currentSnapshot
    // After two reloads and the refused mark, each root is still present exactly once, in marking
    // order.
    assertEquals(listOf(libs, more), model.entities(HeaderSearchPathRootEntity::class.java).map { it.url.presentableUrl }.toList())
  }
}

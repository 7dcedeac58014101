/*
 * Exercises the CMake workspace against real CMake runs. It covers one instance per project, its
 * content roots, and linking. It covers the Unload, Load and Reload actions and their effect on
 * the model, targets, run configurations and the language workspace. Other tests drive the CMake
 * settings page through showSettings, with Messages.setTestInputDialog answering its input
 * dialogs. They check reload counts, the active target, the CTest working directory, the CMake
 * window's tabs and the stored build directory. reloadedAfterSettings shares the setup: it opens
 * one project alone, shows the settings page once with a given dialog answer, and waits for a
 * finished reload.
 */
package com.jetbrains.cidr.cpp.cmake.workspace

import com.intellij.execution.ExecutionTargetManager
import com.intellij.execution.RunManager
import com.intellij.ide.macro.MacroManager
import com.intellij.idea.openProject
import com.intellij.idea.performAction
import com.intellij.idea.componentText
import com.intellij.idea.showSettings
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.ui.Messages
import com.intellij.idea.startApplication
import com.intellij.openapi.progress.awaitThreadScopes
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.jetbrains.cidr.cpp.execution.testing.ctest.CTestUtil
import com.jetbrains.cidr.lang.workspace.isOCWorkspaceNotEmpty
import com.jetbrains.cidr.project.workspace.CidrWorkspaceManager
import com.jetbrains.cidr.project.workspace.CidrWorkspaceState
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogRecord
import java.util.logging.Logger

/** The CMake workspace is one per project; its content root is the explicit one, else the linked project directory. */
class CMakeWorkspaceTest {
  @Test
  fun contentRootIsExplicitRootOrNoneWhileUnlinked(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val workspace = CMakeWorkspace.getInstance(project)
    assertSame(workspace, CMakeWorkspace.getInstance(project))

    // The given root comes back as the only content root; null gives none.
    assertEquals(listOf(File("/src/app")), workspace.collectRootsInfo(File("/src/app")).contentRoots)
    assertTrue(workspace.collectRootsInfo(null).contentRoots.isEmpty())
  }

  @Test
  fun linkingInitializesAndLoadsTheWorkspace(@TempDir dir: Path) {
    Files.writeString(dir.resolve("CMakeLists.txt"), "cmake_minimum_required(VERSION 3.10)\nproject(demo)\n")
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val workspace = CMakeWorkspace.getInstance(project)
    // Opening the project alone leaves the workspace uninitialized; only linkCMakeProject
    // initializes it.
    assertFalse(workspace.isInitialized)

    workspace.linkCMakeProject(dir.toFile())

    assertTrue(workspace.isInitialized)
    // projectPath is the directory passed to linkCMakeProject.
    assertEquals(dir, workspace.projectPath)
    val manager = CidrWorkspaceManager.getInstance(project)
    assertEquals(CidrWorkspaceState.Loaded, manager.getState(workspace))
    // The manager reports this workspace as its only initialized one.
    assertEquals(listOf(workspace), manager.getInitializedWorkspaces())
  }

  @Test
  fun unloadingEmptiesTheModelAndLoadingBringsItBack(@TempDir dir: Path) {
    Files.writeString(dir.resolve("CMakeLists.txt"), "cmake_minimum_required(VERSION 3.10)\nproject(demo C)\nadd_executable(app main.c)\n")
    Files.writeString(dir.resolve("main.c"), "int main(void) { return 0; }\n")
    startApplication(emptyList())
    // This openProject is the helper imported from com.intellij.idea, not the ProjectManagerImpl
    // call used in the tests above.
    val project = openProject(dir)
    val workspace = CMakeWorkspace.getInstance(project)

    // the language model is emptied off the UI thread, where the action runs
    val errors = java.util.Collections.synchronizedList(mutableListOf<String>())
    // Records the message of each SEVERE log record while the unload action runs.
    val handler = object : Handler() {
      override fun publish(record: LogRecord) { if (record.level == Level.SEVERE) errors.add(record.message) }
      override fun flush() = Unit
      override fun close() = Unit
    }
    // Attached to the root logger so that records from any logger reach it. It is removed in
    // finally so later code does not feed it.
    Logger.getLogger("").addHandler(handler)
    try {
      assertTrue(performAction("CMake.UnloadCMakeProject", project, null))
    }
    finally {
      Logger.getLogger("").removeHandler(handler)
    }
    // Only errors whose message mentions the UI thread fail this check.
    assertEquals(emptyList<String>(), errors.filter { "UI thread" in it })
    assertNull(workspace.model)
    // After unloading, no target is left and every run configuration is gone.
    assertTrue(workspace.modelTargets.isEmpty() && RunManager.getInstance(project).allSettings.isEmpty())
    assertFalse(workspace.isInitialized || project.isOCWorkspaceNotEmpty())

    // The load action receives the CMakeLists.txt path, while unload and reload receive null.
    assertTrue(performAction("CMake.LoadCMakeProject", project, dir.resolve("CMakeLists.txt").toString()))
    // Waits for the work that loading leaves in thread scopes before the targets and run
    // configurations are read.
    awaitThreadScopes()
    assertEquals(listOf("app"), workspace.modelTargets.map { it.name })
    assertTrue(workspace.isInitialized && project.isOCWorkspaceNotEmpty())
    assertEquals(listOf("app"), RunManager.getInstance(project).allSettings.map { it.name })
    val loaded = workspace.model
    assertTrue(performAction("CMake.ReloadCMakeProject", project, null))
    // Reload must install a new model object, so a different instance than before is expected.
    assertNotSame(loaded, workspace.model)
  }

  @Test
  fun `after the project is unloaded and loaded twice, renaming its profile reloads it once`(@TempDir dir: Path) {
    Files.writeString(dir.resolve("CMakeLists.txt"), "cmake_minimum_required(VERSION 3.10)\nproject(demo C)\nadd_executable(app main.c)\n")
    Files.writeString(dir.resolve("main.c"), "int main(void) { return 0; }\n")
    startApplication(emptyList())
    // the settings page is made with the open project: the one of this test alone
    (ProjectManager.getInstance() as ProjectManagerImpl).let { manager -> manager.openProjects.forEach(manager::closeProject) }
    val project = openProject(dir)
    // Two unload and load rounds; the listener below subscribes only afterwards, so reloads from
    // these rounds are not counted.
    repeat(2) {
      assertTrue(performAction("CMake.UnloadCMakeProject", project, null))
      assertTrue(performAction("CMake.LoadCMakeProject", project, dir.resolve("CMakeLists.txt").toString()))
      awaitThreadScopes()
    }
    // Counts every finished reload, whether canceled or not.
    val reloads = AtomicInteger()
    project.messageBus.connect().subscribe(CMakeWorkspaceListener.TOPIC, object : CMakeWorkspaceListener {
      override fun reloadingFinished(canceled: Boolean) {
        reloads.incrementAndGet()
      }
    })
    // Every input dialog the page opens is answered with Rel, the new profile name. It is reset in
    // finally so no later dialog gets this answer.
    Messages.setTestInputDialog { "Rel" }
    try {
      assertTrue(showSettings(project, "CMakeSettings"))
    }
    finally {
      Messages.setTestInputDialog(null)
    }
    // the settings' listeners reload before the page's OK returns
    assertEquals(1, reloads.get())
  }

  /** A CMake project opened alone, once reloaded after the user's [input] on its CMake settings page. */
  private fun reloadedAfterSettings(dir: Path, input: String): com.intellij.openapi.project.Project {
    Files.writeString(dir.resolve("CMakeLists.txt"), "cmake_minimum_required(VERSION 3.14)\nproject(demo C)\nadd_executable(app main.c)\n")
    Files.writeString(dir.resolve("main.c"), "int main(void) { return 0; }\n")
    startApplication(emptyList())
    // the settings page is made with the open project: the one of this test alone
    (ProjectManager.getInstance() as ProjectManagerImpl).let { manager -> manager.openProjects.forEach(manager::closeProject) }
    val project = openProject(dir)
    // Completed by the first finished reload; any later completion has no effect.
    val reloaded = CompletableFuture<Unit>()
    project.messageBus.connect().subscribe(CMakeWorkspaceListener.TOPIC, object : CMakeWorkspaceListener {
      override fun reloadingFinished(canceled: Boolean) {
        reloaded.complete(Unit)
      }
    })
    Messages.setTestInputDialog { input }
    try {
      assertTrue(showSettings(project, "CMakeSettings"))
    }
    finally {
      Messages.setTestInputDialog(null)
    }
    // Fails if no reload finishes within 60 seconds.
    reloaded.get(60, TimeUnit.SECONDS)
    return project
  }

  @Test
  fun `after a profile is renamed in the settings, CTest lists the tests in the renamed profile's build folder, and the CMake window shows its output under its name`(@TempDir dir: Path) {
    val project = reloadedAfterSettings(dir, "Rel")
    // The active execution target takes the profile's new name.
    assertEquals("Rel", ExecutionTargetManager.getActiveTarget(project).displayName)
    // The CTest working directory macro must expand to cmake-build-rel under the project, the
    // build folder that follows the name Rel.
    assertEquals(dir.resolve("cmake-build-rel").toString(), MacroManager.getInstance().expandSilentMacros(
      CTestUtil.getCTestWorkingDirectoryMacro(), true, SimpleDataContext.getProjectContext(project)))
    // The CMake tool window must hold exactly one tab, named after the renamed profile.
    val tabs = ToolWindowManager.getInstance(project).getToolWindow("CMake")!!.contentManager.contents
    assertEquals(listOf("Rel"), tabs.map { it.displayName })
    // The tab's text must start with the profile header line, -- Rel (, which shows it holds the
    // renamed profile's output.
    assertTrue(componentText(tabs.single().component).startsWith("-- Rel ("), componentText(tabs.single().component))
  }

  @Test
  fun `a profile copied by the settings page's Copy button is loaded beside the first, each with its tab in the CMake window, also after an unload, a rename and a load`(@TempDir dir: Path) {
    val project = reloadedAfterSettings(dir, "Copy")
    val manager = ToolWindowManager.getInstance(project).getToolWindow("CMake")!!.contentManager
    // After the setup, the copy Debug (1) sits beside Debug, and each has its own tab.
    assertEquals(listOf("Debug", "Debug (1)"), manager.contents.map { it.displayName })
    // The copy's build directory is cmake-build-debug-(1), following its name Debug (1).
    assertTrue(componentText(manager.contents[1].component).endsWith("Build files have been written to: ${dir.resolve("cmake-build-debug-(1)")}"), componentText(manager.contents[1].component))

    // the load after the first profile's rename shows no tab of the name it had
    assertTrue(performAction("CMake.UnloadCMakeProject", project, null))
    Messages.setTestInputDialog { "Release" }
    try {
      assertTrue(showSettings(project, "CMakeSettings"))
    }
    finally {
      Messages.setTestInputDialog(null)
    }
    // Loading after the first profile became Release must show tabs only for Debug (1) and
    // Release.
    assertTrue(performAction("CMake.LoadCMakeProject", project, dir.resolve("CMakeLists.txt").toString()))
    awaitThreadScopes()
    // Sorted, because the order of the tabs after the load is not part of the check.
    assertEquals(listOf("Debug (1)", "Release"), manager.contents.map { it.displayName }.sorted())

    // a profile the settings disable leaves the window with its tab
    assertTrue(showSettings(project, "CMakeSettings", listOf("Debug (1)", "Enable profile")))
    assertEquals(listOf("Release"), manager.contents.map { it.displayName })
  }

  @Test
  fun `a build directory chosen by the browse button of its label's field is kept relative inside the project, absolute outside`(@TempDir dir: Path) {
    // The project sits in dir/p, so that dir/out lies outside it.
    val project = reloadedAfterSettings(Files.createDirectories(dir.resolve("p")), "Rel")
    val inside = Files.createDirectories(dir.resolve("p/build-x"))
    assertTrue(showSettings(project, "CMakeSettings", listOf("Build directory:", "...", inside.toString())))
    // A folder inside the project is stored relative to it, as build-x.
    assertEquals(File("build-x"), com.jetbrains.cidr.cpp.cmake.CMakeSettings.getInstance(project).profiles.single().generationDir)
    val outside = Files.createDirectories(dir.resolve("out"))
    assertTrue(showSettings(project, "CMakeSettings", listOf("Build directory", "...", outside.toString())))
    // A folder outside the project is stored as its absolute path.
    assertEquals(outside.toFile(), com.jetbrains.cidr.cpp.cmake.CMakeSettings.getInstance(project).profiles.single().generationDir)
  }

  @Test
  fun `with no profile enabled the CMake window holds no tab and no file has a resolve configuration, until the profile is enabled again`(@TempDir dir: Path) {
    // After this setup no profile is enabled: the window has no tab and the language workspace is
    // empty.
    val project = reloadedAfterSettings(dir, "Enable profile")
    val manager = ToolWindowManager.getInstance(project).getToolWindow("CMake")!!.contentManager
    assertTrue(manager.contents.isEmpty() && !project.isOCWorkspaceNotEmpty())

    // Toggling Enable profile again brings back the Debug tab and fills the language workspace.
    assertTrue(showSettings(project, "CMakeSettings", listOf("Enable profile")))
    assertEquals(listOf("Debug"), manager.contents.map { it.displayName })
    assertTrue(project.isOCWorkspaceNotEmpty())
  }
}

/*
 * Links real CMake projects in temporary directories and checks three things. First, the
 * workspace's profiles follow changes to the CMake settings unless the next change is marked to be
 * ignored. Second, CMake's output reaches the workspace console. Third, the wizard step asks for a
 * forced first reload only when the build directory is absent.
 */
package com.jetbrains.cidr.cpp.cmake.workspace

import com.intellij.idea.startApplication
import com.intellij.openapi.components.service
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.jetbrains.cidr.cpp.cmake.CMakeSettings
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit

/** The initialized workspace reloads on a change of the CMake profiles and shows CMake's output per profile. */
class CMakeWorkspaceInitializeTest {
  /**
   * Writes CMakeLists.txt before linking, because linking runs CMake on it right after the project
   * opens, as the console test below relies on.
   */
  private fun linkedWorkspace(dir: Path, cmakeLists: String): CMakeWorkspace {
    Files.writeString(dir.resolve("CMakeLists.txt"), cmakeLists)
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    return CMakeWorkspace.getInstance(project).also { it.linkCMakeProject(dir.toFile()) }
  }

  @Test
  fun changedProfilesReloadUnlessThePresetsLoaderIgnoresTheChange(@TempDir dir: Path) {
    val workspace = linkedWorkspace(dir, "cmake_minimum_required(VERSION 3.10)\nproject(demo NONE)\n")
    val settings = CMakeSettings.getInstance(workspace.project)
    // With no profiles set, the workspace starts with one profile named Debug.
    assertEquals(listOf("Debug"), workspace.profileInfos.map { it.profile.name })

    settings.profiles = listOf(CMakeSettings.Profile("Release", buildType = "Release"))
    assertEquals(listOf("Release"), workspace.profileInfos.map { it.profile.name })

    // The flag is set and cleared around a single change. The change in between must leave
    // profileInfos at Release.
    workspace.ignoreNextProfilesChangedEvent(true)
    settings.profiles = listOf(CMakeSettings.Profile("Other"))
    workspace.ignoreNextProfilesChangedEvent(false)
    assertEquals(listOf("Release"), workspace.profileInfos.map { it.profile.name })
  }

  @Test
  fun theConsoleTabOfAProfileShowsCMakeOutput(@TempDir dir: Path) {
    val workspace = linkedWorkspace(dir, "cmake_minimum_required(VERSION 3.10)\nproject(demo NONE)\nmessage(STATUS \"hello from cmake\")\n")
    // The console text at index 0 must hold the message; the assertion message shows the whole
    // text if the check fails.
    assertTrue(workspace.myOutputConsole!!.getText(0).contains("hello from cmake"), workspace.myOutputConsole!!.getText(0))
  }

  @Test
  fun theWizardStepForcesTheFirstReloadOfANeverGeneratedProject(@TempDir dir: Path) {
    // Each call makes its own project in a fresh subdirectory. Deleting cmake-build-debug after
    // linking leaves a project that looks as if it was never generated.
    fun reloadFlagAfterWizardStep(projectDir: Path, generated: Boolean): ReloadFlag? {
      Files.createDirectories(projectDir)
      val workspace = linkedWorkspace(projectDir, "cmake_minimum_required(VERSION 3.10)\nproject(demo NONE)\n")
      if (!generated) projectDir.resolve("cmake-build-debug").toFile().deleteRecursively()
      // Blocks up to 30 seconds for the step. getNow then reads the reload flag the step left, or
      // null if the future is not yet complete.
      CMakeWizardStepProvider().getStep(workspace.project).get(30, TimeUnit.SECONDS)
      return workspace.project.service<CMakeWizardLoadDependencyService>().future.getNow(null)
    }
    assertEquals(ReloadFlag.FORCE_RELOAD, reloadFlagAfterWizardStep(dir.resolve("new"), generated = false))
    assertEquals(ReloadFlag.RELOAD_ONLY_WHEN_CHANGED, reloadFlagAfterWizardStep(dir.resolve("old"), generated = true))
  }
}

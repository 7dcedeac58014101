package com.jetbrains.cidr.cpp.cmake.presets

import com.intellij.idea.openProject
import com.intellij.idea.performAction
import com.intellij.idea.showSettings
import com.intellij.idea.startApplication
import com.intellij.openapi.options.advanced.AdvancedSettings
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.wm.ToolWindowManager
import com.jetbrains.cidr.cpp.cmake.CMakeSettings
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspaceListener
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

class LoadPresetsBackgroundTaskTest {
  private val option = "cmake.enable.cmake.presets.integration"

  @AfterEach
  fun reset() = AdvancedSettings.setBoolean(option, true) // the declared default

  @Test
  fun `a project with only preset profiles gets an enabled default profile first`(@TempDir dir: Path) {
    Files.writeString(dir.resolve(Schema.PRESETS_FILE_NAME), """{"version": 3, "configurePresets": [{"name": "Debug"}]}""")
    AdvancedSettings.setBoolean(option, true)
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)

    LoadPresetsBackgroundTask(project).run(EmptyProgressIndicator())

    // The preset took the name "Debug", so the default profile is made unique.
    assertEquals(listOf("Debug (1)" to true, "Debug" to false), CMakeSettings.getInstance(project).profiles.map { it.name to it.enabled })
  }

  @Test
  fun `linking a CMake project loads its presets into the settings`(@TempDir dir: Path) {
    Files.writeString(dir.resolve("CMakeLists.txt"), "cmake_minimum_required(VERSION 3.10)\nproject(demo NONE)\n")
    Files.writeString(dir.resolve(Schema.PRESETS_FILE_NAME), """{"version": 3, "configurePresets": [{"name": "fromPreset"}]}""")
    AdvancedSettings.setBoolean(option, true)
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)

    CMakeWorkspace.getInstance(project).linkCMakeProject(dir.toFile())

    assertEquals(listOf("Debug" to true, "fromPreset" to false), CMakeSettings.getInstance(project).profiles.map { it.name to it.enabled })
  }

  @Test
  fun `Load Presets after a preset was added to the open project's file loads it and reloads the project`(@TempDir dir: Path) {
    val presets = """{"version": 3, "configurePresets": [{"name": "dev-debug"}, {"name": "dev-release"}%s]}"""
    Files.writeString(dir.resolve("CMakeLists.txt"), "cmake_minimum_required(VERSION 3.10)\nproject(demo NONE)\n")
    Files.writeString(dir.resolve(Schema.PRESETS_FILE_NAME), presets.format(""))
    AdvancedSettings.setBoolean(option, true)
    startApplication(emptyList())
    // the settings page is made with the open project: the one of this test alone
    (ProjectManager.getInstance() as ProjectManagerImpl).let { manager -> manager.openProjects.forEach(manager::closeProject) }
    val project = openProject(dir)
    Files.writeString(dir.resolve(Schema.PRESETS_FILE_NAME), presets.format(""", {"name": "ci"}"""))
    val reloaded = CompletableFuture<Unit>()
    project.messageBus.connect().subscribe(CMakeWorkspaceListener.TOPIC, object : CMakeWorkspaceListener {
      override fun reloadingFinished(canceled: Boolean) {
        reloaded.complete(Unit)
      }
    })

    assertTrue(performAction("CMake.LoadPresets", project, null))

    // the reload the new profiles ask for ends once the loader's write action has ended
    reloaded.get(60, TimeUnit.SECONDS)
    assertEquals(listOf("Debug", "dev-debug", "dev-release", "ci"), CMakeSettings.getInstance(project).profiles.map { it.name })

    // a new preset comes in disabled: the user enables it on the settings page, and it is loaded with its tab in the CMake window
    assertTrue(showSettings(project, "CMakeSettings", listOf("ci", "Enable profile")))
    assertEquals(listOf("Debug", "ci"), ToolWindowManager.getInstance(project).getToolWindow("CMake")!!.contentManager.contents.map { it.displayName })

    // a preset profile's fields are disabled: a name typed on its page does not reach it
    assertTrue(showSettings(project, "CMakeSettings", listOf("ci", "ci-renamed")))
    assertEquals(listOf("Debug", "dev-debug", "dev-release", "ci"), CMakeSettings.getInstance(project).profiles.map { it.name })
  }
}

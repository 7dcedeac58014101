/*
 * Tests the custom GDB server run configuration: its settings survive writeExternal and
 * readExternal, checkConfiguration names the first missing or wrong setting, a stored one appears
 * as a debug target the runner takes, and its settings editor copies every field between two
 * configurations. Only the last two tests start an application and open a project.
 */
package com.jetbrains.cidr.cpp.execution.debugger.embedded.custom

import com.intellij.execution.RunManager
import com.intellij.execution.configurations.RuntimeConfigurationException
import com.intellij.execution.executors.DefaultDebugExecutor
import com.intellij.idea.startApplication
import com.intellij.openapi.components.service
import com.intellij.openapi.options.SettingsEditor
import com.intellij.openapi.options.advanced.AdvancedSettings
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.jetbrains.cidr.cpp.cmake.model.CMakeTarget
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfiguration
import com.jetbrains.cidr.cpp.execution.debugger.embedded.DownloadType
import com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets.DebugTargetRunner
import com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets.DebugTargetService
import org.jdom.Element
import org.junit.jupiter.api.Assertions.assertDoesNotThrow
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Path
import java.lang.reflect.Proxy

class CustomGdbServerRunConfigurationTest {
  /**
   * Every method of this Project proxy returns null, so configurations can be created without
   * starting an application or opening a project.
   */
  private val project = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Project::class.java)) { _, _, _ -> null } as Project

  /**
   * Each call builds a new configuration from the type's single factory, so two calls give
   * independent objects to copy between.
   */
  private fun configuration(project: Project = this.project) =
    CustomGdbServerConfigurationType().configurationFactories.single().createTemplateConfiguration(project) as CustomGdbServerRunConfiguration

  @Test
  fun targetServerSettingsAndArgumentsAreReadBack() {
    val original = configuration().apply {
      targetName = "firmware"
      serverExecutable = "/opt/openocd/bin/openocd"
      gdbRemoteString = "tcp:localhost:3333"
      programParameters = "-f board/stm32f4discovery.cfg"
      resetCommand = "monitor reset halt"
      warmUpMs = 400
      downloadType = DownloadType.NONE
    }
    // Serializes every field into a bare element; the server settings go into a custom-gdb-server
    // child, which the older-settings check below edits.
    val element = Element("configuration")
    original.writeExternal(element)

    val copy = configuration()
    copy.readExternal(element)
    assertEquals(listOf("firmware", "/opt/openocd/bin/openocd", "tcp:localhost:3333", "-f board/stm32f4discovery.cfg", "monitor reset halt", 400, DownloadType.NONE),
                 listOf(copy.targetName, copy.serverExecutable, copy.gdbRemoteString, copy.programParameters, copy.resetCommand, copy.warmUpMs, copy.downloadType))

    // settings saved before the download type was stored download always, unlike a new configuration
    element.getChild("custom-gdb-server").removeAttribute("download-type")
    val older = configuration()
    // Checked before reading, so the test proves that readExternal overwrites the
    // new-configuration default rather than leaving it.
    assertEquals(DownloadType.UPDATED_ONLY, older.downloadType)
    older.readExternal(element)
    assertEquals(DownloadType.ALWAYS, older.downloadType)
  }

  @Test
  fun checksNameTheMissingServerThenTheRemoteTarget(@TempDir dir: File) {
    val configuration = configuration()
    // Returns the message of the RuntimeConfigurationException the check must throw; the assertion
    // fails if the check passes.
    fun problem() = assertThrows(RuntimeConfigurationException::class.java) { configuration.checkConfiguration() }.message

    // The checks run in a fixed order: executable absent, executable missing on disk, then remote
    // string.
    assertEquals("GDB Server executable is not specified", problem())
    configuration.serverExecutable = File(dir, "no-such-server").path
    assertEquals("Wrong GDB Server executable", problem())
    // A shell script marked executable is enough to pass the executable check; it is never run
    // here.
    val server = File(dir, "server").apply { writeText("#!/bin/sh\n"); setExecutable(true) }
    configuration.serverExecutable = server.path
    assertEquals("Target remote arguments are not specified", problem())
    configuration.gdbRemoteString = "tcp:localhost:3333"
    assertDoesNotThrow { configuration.checkConfiguration() }
  }

  @Test
  fun aServerConfigurationIsADebugTargetThatTakesTheDebugRun(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val runManager = RunManager.getInstance(project)
    runManager.addConfiguration(runManager.createConfiguration("Board", CustomGdbServerConfigurationType().configurationFactories.single()))
    val application = CMakeAppRunConfiguration(project, null, "app")
    val service = project.service<DebugTargetService>()
    // Asked about a CMake application configuration, the service lists the native target first and
    // then the stored server configuration by its name.
    val targets = service.getTargetsFor(application)
    assertEquals(listOf("Native", "Board"), targets.map { it.displayName })

    // Debug targets sit behind an advanced setting; it is switched on for the runner check and set
    // back to false in finally.
    AdvancedSettings.setBoolean("clion.debug.targets.enabled", true)
    try {
      service.selectedDebugTarget = targets.last()
      // Once the Board target is selected, the debug-target runner accepts a debug run of the
      // plain application configuration.
      assertTrue(DebugTargetRunner().canRun(DefaultDebugExecutor.EXECUTOR_ID, application))
    }
    finally {
      AdvancedSettings.setBoolean("clion.debug.targets.enabled", false)
    }
  }

  @Test
  fun theTypesEditorCarriesTheTargetAndServerSettings(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    CMakeWorkspace.getInstance(project).modelTargets = listOf(CMakeTarget("demo", "firmware", emptyList()))
    val original = configuration(project).apply {
      targetName = "firmware"
      serverExecutable = "/opt/openocd/bin/openocd"
      gdbRemoteString = "tcp:localhost:3333"
      programParameters = "-f board.cfg"
      warmUpMs = 500
      resetCommand = "monitor reset halt"
      downloadType = DownloadType.ALWAYS
    }
    @Suppress("UNCHECKED_CAST")
    val editor = original.configurationEditor as SettingsEditor<CMakeAppRunConfiguration>
    // Reading the component builds the editor's UI, which resetFrom and applyTo then fill and
    // read.
    editor.component
    editor.resetFrom(original)
    val copy = configuration(project)
    // The copy gets every value only through the editor, so a field the editor drops shows up as a
    // mismatch below.
    editor.applyTo(copy)
    assertEquals(listOf("firmware", "/opt/openocd/bin/openocd", "tcp:localhost:3333", "-f board.cfg", 500, "monitor reset halt", DownloadType.ALWAYS),
                 listOf(copy.targetName, copy.serverExecutable, copy.gdbRemoteString, copy.programParameters, copy.warmUpMs, copy.resetCommand, copy.downloadType))
  }
}

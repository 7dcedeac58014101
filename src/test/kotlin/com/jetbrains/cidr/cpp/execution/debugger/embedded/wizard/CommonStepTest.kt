/*
 * Runs the common page of the GDB server wizard against a real project whose CMake model has one
 * executable target. Commit must refuse a missing or wrong server executable and a port outside
 * 1025 to 65535. On success it must write target, debugger and executable into the custom GDB
 * server configuration and update the wizard options.
 */
package com.jetbrains.cidr.cpp.execution.debugger.embedded.wizard

import com.intellij.execution.RunManager
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.ide.wizard.CommitStepException
import com.intellij.idea.startApplication
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.jetbrains.cidr.cpp.cmake.model.CMakeConfiguration
import com.jetbrains.cidr.cpp.cmake.model.CMakeTarget
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace
import com.jetbrains.cidr.cpp.execution.debugger.embedded.custom.CustomGdbServerConfigurationType
import com.jetbrains.cidr.cpp.execution.debugger.embedded.custom.CustomGdbServerRunConfiguration
import com.jetbrains.cidr.cpp.execution.gdbserver.DownloadType
import com.jetbrains.cidr.cpp.execution.remote.DebuggerData
import com.jetbrains.cidr.cpp.execution.remote.DebuggerSourceKind
import com.jetbrains.cidr.execution.BuildTargetData
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Path

class CommonStepTest {
  /**
   * Set by settings, which each test calls first; commit reads it.
   */
  private lateinit var project: Project

  /** A project whose CMake model has the executable target "firmware", and a new custom GDB server configuration. */
  private fun settings(dir: Path): RunnerAndConfigurationSettings {
    startApplication(emptyList())
    project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val build = File(dir.toFile(), "build")
    // A Debug configuration whose product is build/firmware.elf, linked back to its target below
    // through initTarget.
    val debug = CMakeConfiguration(0, "Debug", "Debug", build, build, emptyMap(), emptyList(), emptyMap(),
                                   File(build, "firmware.elf"), build, CMakeConfiguration.TargetType.EXECUTABLE, null)
    CMakeWorkspace.getInstance(project).modelTargets = listOf(CMakeTarget(project.name, "firmware", listOf(debug)).also { debug.initTarget(it) })
    // The configuration is only created, not added to the run manager.
    return RunManager.getInstance(project).createConfiguration("Board", CustomGdbServerConfigurationType().configurationFactories.single())
  }

  /**
   * The step is built on the options and settings, initialised with _init and then committed;
   * _commit throws CommitStepException when a field is refused.
   */
  private fun commit(settings: RunnerAndConfigurationSettings, state: GdbWizardOptions) =
    CommonStep(project, state, settings).apply { _init() }._commit(false)

  @Test
  fun `the step is not left without a server executable or with a port out of range`(@TempDir dir: Path) {
    val settings = settings(dir)
    // Commits with the jlink probe and the given port, storing a server location only when one is
    // given, and returns the refusal's message.
    fun error(location: String?, port: String) = assertThrows<CommitStepException> {
      commit(settings, GdbWizardOptions().apply {
        debugProbe = "jlink"
        location?.let { gdbserverLocations["jlink"] = it }
        remotePort = port
      })
    }.message

    // No location stored and no JLinkGDBServerCL in PATH: the looked-up location stays empty.
    assertEquals("GDB Server executable is not specified", error(null, ""))
    // A path in the empty temporary directory names no file.
    assertEquals("Wrong GDB Server executable", error(File(dir.toFile(), "JLinkGDBServerCL").path, ""))
    // sh resolves through PATH, so the executable passes and the port, 80, is the first refusal.
    assertEquals("Please enter a port number from 1025 to 65535", error("sh", "80"))
    // The refused commits left the configuration's target data unset.
    assertNull((settings.configuration as CustomGdbServerRunConfiguration).targetAndConfigurationData)
  }

  @Test
  fun `finishing the step writes the target, debugger and executable into the configuration`(@TempDir dir: Path) {
    val settings = settings(dir)
    val state = GdbWizardOptions().apply {
      debugProbe = "pyocd"
      gdbserverLocations["pyocd"] = "sh" // found in PATH
      remotePort = "3333"
      targetValue = "firmware"
      selectedDeviceName = "STM32F407VG"
      downloadType = DownloadType.NONE
    }
    val configuration = settings.configuration as CustomGdbServerRunConfiguration
    // An external gdb is set beforehand so that the commit's reset to the default debugger is
    // visible.
    configuration.debuggerData = DebuggerData(DebuggerSourceKind.External("/opt/arm/bin/gdb"))
    commit(settings, state)

    val data = configuration.targetAndConfigurationData!!
    // The target is named by project and target name; no CMake configuration name is chosen.
    assertEquals(listOf(project.name, "firmware", null), listOf(data.target?.projectName, data.target?.targetName, data.configurationName))
    assertEquals(DebuggerData(), configuration.debuggerData) // the debugger combo's default choice
    assertEquals(BuildTargetData(project.name, "firmware"), configuration.executableData?.target)
    // The panel's fields went back into the state, and the devices were gathered for the server's page.
    assertEquals(listOf("Board", "3333", DownloadType.NONE), listOf(state.configurationName, state.remotePort, state.downloadType))
    assertEquals("STM32F407VG", state.selectedDevice?.mcuName)
    // The devices tree holds a single child after the commit.
    assertEquals(1, state.devicesTree.childCount)
  }
}

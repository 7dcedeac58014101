/*
 * Tests the core dump run configuration against a Project made by a dynamic proxy, with no
 * application started. Each test takes a fresh configuration and replaces its debugger data and
 * debug parameters in place. It then checks a copy made by the configuration type, the suggested
 * name, or the validation that decides between error, warning and success.
 */
package com.jetbrains.cidr.cpp.execution.coredump

import com.intellij.execution.configurations.RuntimeConfigurationError
import com.intellij.execution.configurations.RuntimeConfigurationWarning
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.execution.remote.DebuggerData
import com.jetbrains.cidr.cpp.execution.remote.DebuggerSourceKind
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver
import com.jetbrains.cidr.execution.debugger.remote.CidrRemotePathMapping
import org.jdom.Element
import org.junit.jupiter.api.Assertions.assertDoesNotThrow
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.lang.reflect.Proxy

class CidrCoreDumpRunConfigurationTest {
  /**
   * Every method of this proxy answers null; the configuration takes it as its project.
   */
  private val project = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Project::class.java)) { _, _, _ -> null } as Project

  private fun configuration() = CidrCoreDumpRunConfiguration(project, "dump", CidrCoreDumpRunConfigurationType())

  @Test
  fun storedSettingsAreReadBackIntoACopy(@TempDir dir: File) {
    val original = configuration().apply {
      debuggerData = DebuggerData(DebuggerSourceKind.External("/opt/gdb/bin/gdb"))
      params = CidrCoreDumpDebugParameters("$dir/core.1234", "$dir/app", listOf(CidrRemotePathMapping("/build/src", "$dir/src")))
    }
    val element = Element("configuration")
    original.writeExternal(element)

    // The type makes the copy from the original, so the equality checks below need debugger data
    // and parameters that compare by value.
    val copy = CidrCoreDumpRunConfigurationType().createConfiguration("copy", original) as CidrCoreDumpRunConfiguration
    assertEquals(original.debuggerData, copy.debuggerData)
    assertEquals(original.params, copy.params)
    // The one remote mapping reaches the driver as a path mapping with the same remote and local
    // paths, compared here by string form.
    assertEquals(listOf(DebuggerDriver.PathMapping("/build/src", "$dir/src").toString()), copy.params.driverPathMapping().map { it.toString() })
  }

  @Test
  fun longCoreDumpNamesAreCutInTheSuggestedName() {
    val configuration = configuration()
    // The name is the part after the last separator, so a path with backslashes still gives
    // core.short.
    configuration.params = CidrCoreDumpDebugParameters("C:\\dumps\\core.short", "", emptyList())
    assertEquals("core.short", configuration.suggestedName())
    // A 35-character file name is cut to its first 30 characters followed by three dots.
    configuration.params = CidrCoreDumpDebugParameters("/dumps/" + "x".repeat(35), "", emptyList())
    assertEquals("x".repeat(30) + "...", configuration.suggestedName())
  }

  @Test
  fun checksDemandACoreDumpAndForGdbAProgramBinary(@TempDir dir: File) {
    val core = File(dir, "core").apply { writeText("") }
    val configuration = configuration()
    configuration.debuggerData = DebuggerData(DebuggerSourceKind.Bundle.defaultForOS())

    // An empty core path and a path to no file are both errors.
    configuration.params = CidrCoreDumpDebugParameters("", "", emptyList())
    assertThrows(RuntimeConfigurationError::class.java) { configuration.checkConfiguration() }
    configuration.params = CidrCoreDumpDebugParameters(File(dir, "missing").path, "", emptyList())
    assertThrows(RuntimeConfigurationError::class.java) { configuration.checkConfiguration() }

    // With an external gdb an existing core is not enough: an empty program binary is an error,
    // and a binary path that does not exist is only a warning.
    configuration.debuggerData = DebuggerData(DebuggerSourceKind.External("/usr/bin/gdb"))
    configuration.params = CidrCoreDumpDebugParameters(core.path, "", emptyList())
    assertThrows(RuntimeConfigurationError::class.java) { configuration.checkConfiguration() }
    configuration.params = CidrCoreDumpDebugParameters(core.path, File(dir, "app").path, emptyList())
    assertThrows(RuntimeConfigurationWarning::class.java) { configuration.checkConfiguration() }

    // An lldb debugger accepts the same parameters with no error or warning, while a blank
    // external debugger path is an error.
    configuration.debuggerData = DebuggerData(DebuggerSourceKind.External("/usr/bin/lldb", lldb = true))
    assertDoesNotThrow { configuration.checkConfiguration() }
    configuration.debuggerData = DebuggerData(DebuggerSourceKind.External(" "))
    assertThrows(RuntimeConfigurationError::class.java) { configuration.checkConfiguration() }
  }
}

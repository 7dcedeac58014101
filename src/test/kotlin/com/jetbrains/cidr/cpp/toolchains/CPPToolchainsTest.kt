/*
 * Exercises CPPToolchains and its helpers on the local Unix machine. The tests build toolchains
 * for OS.Linux and turn them into CPPEnvironment objects through createCPPEnvironment, which
 * records failures in an EnvironmentProblems collector. They then run the real make, cmake and gdb
 * to read their versions. Other tests save a toolchain with its state and load it back, read an
 * environment script through a shell, splice entries into PATH and parse CMake version headers.
 */
package com.jetbrains.cidr.cpp.toolchains

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.idea.startApplication
import com.intellij.openapi.application.WriteAction
import com.intellij.util.system.OS
import com.jetbrains.cidr.system.LocalHost
import com.jetbrains.cidr.toolchains.EnvironmentProblems
import com.jetbrains.cidr.toolchains.PathPolicy
import com.jetbrains.cidr.toolchains.PathSeparator
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Path

class CPPToolchainsTest {
  @Test
  fun unixHostGetsTheSystemToolchainWhoseMakeAndCMakeRunHere() {
    startApplication(emptyList())
    // Built for Linux whatever the real machine is, the instance must hold exactly one toolchain;
    // single() fails on zero or several.
    val toolchains = CPPToolchains(OS.Linux)
    val toolchain = toolchains.toolchains.single()
    assertEquals(CPPToolSet.Kind.SYSTEM_UNIX_TOOLSET, toolchain.toolSetKind)

    val problems = EnvironmentProblems()
    // A null result fails here at the !!, before the problem list is looked at.
    val environment = CPPToolchains.createCPPEnvironment(null, toolchain, problems, false)!!
    assertTrue(!problems.hasProblems())
    // The version is read by running make, so the make found on this machine must be GNU Make.
    assertTrue(environment.make!!.readVersion()!!.startsWith("GNU Make"))
    // parseToolVersion must produce a numeric version from cmake's own output, not only a display
    // string.
    assertNotNull(CMakeExecutableTool.parseToolVersion(environment.cMake!!.readVersion()!!).versionNumber)
    // a custom GDB given by name is looked up on the PATH
    val withGdb = CPPEnvironment(toolchain.copy().apply { setDebugger(CPPDebugger.customGdb("gdb")) })
    // checkVersion returns null for an acceptable version, so null here means the gdb found on
    // PATH is accepted.
    assertNull(GDB.checkVersion(withGdb.gdb!!.readToolVersion()!!))
  }

  @Test
  fun missingToolchainIsAProblemWithAFix() {
    startApplication(emptyList())
    val problems = EnvironmentProblems()
    // The overload that takes a toolchain name returns null for an unknown name and adds a problem
    // instead of throwing.
    assertNull(CPPToolchains.createCPPEnvironment(null, null, "no such toolchain", problems, false, null))
    val problem = problems.problems.single()
    assertEquals("Toolchain 'no such toolchain' is not found", problem.message)
    // The problem carries a single fix, identified by its text.
    assertEquals(listOf("Configure toolchains"), problem.fixes.map { it.text })
  }

  @Test
  fun stateKeepsToolchainsAndTheirSettings() {
    startApplication(emptyList())
    val toolchains = CPPToolchains(OS.Linux)
    // The edit runs inside a write action and between beginUpdate and endUpdate, which is the
    // order this test uses to get the new toolchain into the saved state.
    WriteAction.run<RuntimeException> {
      toolchains.beginUpdate()
      toolchains.addToolchain(CPPToolchains.Toolchain(OS.Linux).apply {
        name = "custom"
        customCMakePath = "/opt/cmake/bin/cmake"
        setDebugger(CPPDebugger.customGdb("/opt/gdb/bin/gdb"))
      })
      toolchains.endUpdate()
    }

    // A fresh instance loaded from the saved state shows that the custom CMake path and the
    // debugger survive serialization, not just in-memory storage.
    val loaded = CPPToolchains(OS.Linux)
    loaded.loadState(toolchains.state)
    val custom = loaded.getToolchainByNameOrDefault("custom")!!
    assertEquals("/opt/cmake/bin/cmake", custom.customCMakePath)
    assertEquals(CPPDebugger.Kind.CUSTOM_GDB, custom.debuggerKind)
    assertEquals("/opt/gdb/bin/gdb", custom.customGDBExecutablePath)
    // An unknown name gives null rather than some other toolchain.
    assertNull(loaded.getToolchainByNameOrDefault("missing"))
  }

  @Test
  fun environmentFileIsReadThroughAShellAndOnlyItsChangesKept(@TempDir dir: Path) {
    startApplication(emptyList())
    val script = File(dir.toFile(), "env.sh").apply { writeText("export CPP_TOOLCHAIN_TEST=from-script\n") }
    // The expected map holds only the exported variable, so PATH, which the script leaves
    // unchanged, must be absent from the result while the exported value is kept.
    val variables = NativeUnixToolSet.LOCAL.readEnvironment(script.path, LocalHost.INSTANCE, System.getenv())
    assertEquals(mapOf("CPP_TOOLCHAIN_TEST" to "from-script"), variables.filterKeys { it == "CPP_TOOLCHAIN_TEST" || it == "PATH" })
  }

  @Test
  fun pathEntriesArePrependedOrAppended() {
    val commandLine = GeneralCommandLine("cc").withEnvironment("PATH", "/usr/bin")
    // PREPEND keeps the given order, so a then b go before the existing /usr/bin, joined with the
    // Unix colon.
    CPPToolSet.addToPathVariable(commandLine, PathSeparator.UNIX, PathPolicy.PREPEND, "/opt/a/bin", "/opt/b/bin")
    assertEquals("/opt/a/bin:/opt/b/bin:/usr/bin", commandLine.environment["PATH"])
    // APPEND goes after everything already there, including the entries prepended above.
    CPPToolSet.addToPathVariable(commandLine, PathSeparator.UNIX, PathPolicy.APPEND, "/opt/c/bin")
    assertEquals("/opt/a/bin:/opt/b/bin:/usr/bin:/opt/c/bin", commandLine.environment["PATH"])
  }

  @Test
  fun cmakeVersionHeaderIsParsedAndChecked() {
    // The header may name cmake3 and carry a parenthesised suffix; only the dotted number after
    // version is returned, and the empty second line does not matter.
    assertEquals("3.27.1", CMakeExecutableTool.parseVersionLines(arrayOf("cmake3 version 3.27.1 (CMake; JetBrains IDE bundle; build 1.2)", "")))
    // A line without the expected header gives null, not an exception.
    assertNull(CMakeExecutableTool.parseVersionLines(arrayOf("not cmake")))
    // checkVersion returns null for a supported version and a message for one as old as 2.6.0.
    assertNull(CMakeExecutableTool.checkVersion("3.25.1"))
    assertNotNull(CMakeExecutableTool.checkVersion("2.6.0"))
  }
}

/*
 * Checks which debugger kind a ToolsetlessGDBToolchain picks with and without a GDB path. It also
 * checks the full and the brief message that getRemoteRunToolchainProblem gives for a path that
 * does not exist.
 */
package com.jetbrains.cidr.cpp.execution.remote

import com.jetbrains.cidr.cpp.toolchains.CPPDebugger
import com.jetbrains.cidr.toolchains.OSType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class ToolsetlessGDBToolchainTest {
  @Test
  fun `without a path the bundled GDB is used, with one the GDB at that path`() {
    assertEquals(CPPDebugger.Kind.BUNDLED_GDB, ToolsetlessGDBToolchain(OSType.LINUX).debugger.kind)
    val custom = ToolsetlessGDBToolchain(OSType.LINUX, "/opt/gdb/bin/gdb").debugger
    assertEquals(CPPDebugger.Kind.CUSTOM_GDB, custom.kind)
    assertEquals("/opt/gdb/bin/gdb", custom.customPath)
  }

  @Test
  fun `a remote run is refused a custom GDB that does not exist, not the bundled one`() {
    assertEquals("Debugger '/no/such/gdb' does not exist", ToolsetlessGDBToolchain(OSType.LINUX, "/no/such/gdb").getRemoteRunToolchainProblem())
    assertEquals("Debugger not found: /no/such/gdb", ToolsetlessGDBToolchain(OSType.LINUX, "/no/such/gdb").getRemoteRunToolchainProblem(brief = true))
    // With no path the bundled GDB is used, and null means no problem blocks a remote run.
    assertNull(ToolsetlessGDBToolchain(OSType.LINUX).getRemoteRunToolchainProblem())
  }
}

package com.jetbrains.cidr.cpp.execution.remote

import com.jetbrains.cidr.cpp.toolchains.CPPDebugger
import com.jetbrains.cidr.toolchains.OSType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ToolsetlessGDBToolchainTest {
  @Test
  fun `without a path the bundled GDB is used, with one the GDB at that path`() {
    assertEquals(CPPDebugger.Kind.BUNDLED_GDB, ToolsetlessGDBToolchain(OSType.LINUX).debugger.kind)
    val custom = ToolsetlessGDBToolchain(OSType.LINUX, "/opt/gdb/bin/gdb").debugger
    assertEquals(CPPDebugger.Kind.CUSTOM_GDB, custom.kind)
    assertEquals("/opt/gdb/bin/gdb", custom.customPath)
  }
}

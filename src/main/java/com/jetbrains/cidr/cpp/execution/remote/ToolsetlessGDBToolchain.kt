/*
 * Builds a C/C++ toolchain for the given OS that carries no build toolset, only a debugger taken
 * from bundledOrCustomGdb with the optional GDB path.
 */
package com.jetbrains.cidr.cpp.execution.remote

import com.jetbrains.cidr.cpp.toolchains.CPPDebugger
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import com.jetbrains.cidr.cpp.toolchains.GDB
import com.jetbrains.cidr.toolchains.OSType

class ToolsetlessGDBToolchain constructor(
  osType: OSType,
  gdbExecutablePath: String? = null
) : CPPToolchains.Toolchain(osType.toOS()) {
  init {
    setDebugger(CPPDebugger.bundledOrCustomGdb(gdbExecutablePath))
  }

  /**
   * Support is checked against the running installation each time, not fixed when the toolchain is
   * built.
   */
  override fun supportsBundledGDB(): Boolean {
    return GDB.hasBundledGDB()
  }
}

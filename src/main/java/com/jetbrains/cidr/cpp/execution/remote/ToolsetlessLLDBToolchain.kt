package com.jetbrains.cidr.cpp.execution.remote

import com.jetbrains.cidr.cpp.toolchains.CPPDebugger
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import com.jetbrains.cidr.toolchains.OSType

/**
 * A toolchain without a tool set that only carries the bundled LLDB, for remote runs debugged with
 * LLDB; the counterpart of [ToolsetlessGDBToolchain].
 */
class ToolsetlessLLDBToolchain(osType: OSType) : CPPToolchains.Toolchain(osType.toOS()) {
  init {
    setDebugger(CPPDebugger.bundledLldb())
  }
}

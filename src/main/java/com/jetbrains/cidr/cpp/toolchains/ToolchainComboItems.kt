package com.jetbrains.cidr.cpp.toolchains

import com.jetbrains.cidr.cpp.ToolchainsBundle
import com.jetbrains.cidr.ui.BaseComboItem
import java.io.File

/** The CMake found on the PATH of a local tool set. */
open class SystemCMakeItem(toolset: CPPToolSet, value: Any?) : ToolsetCMakeItem(toolset, value)

/** The GDB a tool set brings with it. */
class ToolsetGDBItem(val toolset: CPPToolSet, value: File?) : BaseComboItem(value) {
  override fun toString(): String = toolset.toolSetGdbTitle
}

/** The bundled GDB run through Rosetta inside an amd64 Docker container on an Arm Mac. */
class DockerRosettaGDBItem(val toolset: CPPToolSet) : BaseComboItem(toolset.kind) {
  override fun toString(): String = ToolchainsBundle.message("cpp.toolchains.bundled.gdb.rosetta.item")
}

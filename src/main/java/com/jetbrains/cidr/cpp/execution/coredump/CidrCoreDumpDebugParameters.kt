package com.jetbrains.cidr.cpp.execution.coredump

import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver
import com.jetbrains.cidr.execution.debugger.remote.CidrRemotePathMapping

/**
 * What a core dump is debugged with: the dump, the symbol file and sysroot (empty when not set) and the mappings of
 * the source paths the dump names to local ones.
 */
data class CidrCoreDumpDebugParameters(
  val coreDump: String = "",
  val symbolFile: String = "",
  val sysroot: String = "",
  val pathMappings: List<CidrRemotePathMapping> = emptyList()
) {
  constructor(coreDump: String, symbolFile: String, pathMappings: List<CidrRemotePathMapping>) :
    this(coreDump, symbolFile, "", pathMappings)

  /**
   * The mappings as the debugger driver takes them: from the path in the dump to the local one.
   */
  fun driverPathMapping(): List<DebuggerDriver.PathMapping> = pathMappings.map { DebuggerDriver.PathMapping(it.remote, it.local) }
}

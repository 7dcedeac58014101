package com.jetbrains.cidr.execution.debugger.remote

/**
 * What a remote GDB session connects with: the target remote command, the symbol file and sysroot
 * (empty when not set), the mappings of remote source paths to local ones, and the commands run
 * after connecting (such as a download to the target).
 */
data class CidrRemoteDebugParameters(
  val remoteCommand: String = "",
  val symbolFile: String = "",
  val sysroot: String = "",
  val pathMappings: List<CidrRemotePathMapping> = emptyList(),
  val additionalCommands: List<String> = emptyList()
)

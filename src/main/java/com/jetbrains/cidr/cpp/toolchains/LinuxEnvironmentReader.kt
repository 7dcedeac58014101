package com.jetbrains.cidr.cpp.toolchains

import com.intellij.util.EnvReader
import com.jetbrains.cidr.system.HostMachine
import com.jetbrains.cidr.system.readEnvironmentFileTimeoutMs
import java.nio.file.Paths

/**
 * Environment reader for Linux and other Unix hosts: sources the file in a shell and reads the
 * environment it leaves.
 */
class LinuxEnvironmentReader(hostMachine: HostMachine) : HostMachineAwareEnvironmentReader(hostMachine), CancellableEnvironmentReader {
  override fun readEnvironmentFile(file: String, parentEnvironment: Map<String, String>): Map<String, String> {
    val reader = EnvReader(readEnvironmentFileTimeoutMs)
    return readEnvironmentFileCancellable(
      { reader.readShellEnv(Paths.get(file), parentEnvironment) },
      { reader.readShellEnv(null, parentEnvironment) }
    )
  }
}

/*
 * Reads a macOS environment through a shell, with EnvReader sourcing the given file on top of the
 * parent environment within the shared read timeout. Two reads are handed to
 * readEnvironmentFileCancellable: one with the file and one without a script.
 */
package com.jetbrains.cidr.cpp.toolchains

import com.intellij.util.EnvReader
import com.jetbrains.cidr.system.HostMachine
import com.jetbrains.cidr.system.readEnvironmentFileTimeoutMs
import java.nio.file.Paths

class MacosEnvironmentReader(hostMachine: HostMachine) : HostMachineAwareEnvironmentReader(hostMachine), CancellableEnvironmentReader {
  override fun readEnvironmentFile(file: String, parentEnvironment: Map<String, String>): Map<String, String> {
    val shellPathNio = Paths.get(file)
    val reader = EnvReader(readEnvironmentFileTimeoutMs)
    return readEnvironmentFileCancellable(
      { reader.readShellEnv(shellPathNio, parentEnvironment) },
      { reader.readShellEnv(null, parentEnvironment) }
    )
  }
}

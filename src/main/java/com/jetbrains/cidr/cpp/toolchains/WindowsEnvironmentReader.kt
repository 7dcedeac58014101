/*
 * Reads the environment that a Windows script produces, with the configured timeout. It runs .ps1
 * files through PowerShell and .bat or .cmd files through the Windows shell. Paths are treated as
 * case-insensitive. The chosen command builder is handed to the cancellable reader twice, once
 * sourcing the file and once without it.
 */
package com.jetbrains.cidr.cpp.toolchains

import com.intellij.execution.ExecutionException
import com.intellij.util.ShellEnvironmentReader
import com.jetbrains.cidr.cpp.ToolchainsBundle
import com.jetbrains.cidr.system.HostMachine
import com.jetbrains.cidr.system.readEnvironmentFileTimeoutMs

import java.nio.file.Path

import kotlin.io.path.extension

class WindowsEnvironmentReader(hostMachine: HostMachine) : HostMachineAwareEnvironmentReader(hostMachine), CancellableEnvironmentReader {
  override fun isPathCaseSensitive(): Boolean = false
  override fun readEnvironmentFile(file: String, parentEnvironment: Map<String, String>): Map<String, String> {
    // Any extension other than ps1, bat or cmd makes the when below throw an ExecutionException
    // before any shell starts.
    val file = Path.of(file)
    val timeoutMs = readEnvironmentFileTimeoutMs
    // A null path runs the shell without sourcing any file
    val readCmd: (Path?) -> Map<String, String> = when (file.extension) {
      "ps1" -> { it -> readEnvironmentWindows(ShellEnvironmentReader.powerShellCommand(it, null), parentEnvironment, timeoutMs) }
      "bat", "cmd" -> { it -> readEnvironmentWindows(ShellEnvironmentReader.winShellCommand(it, null), parentEnvironment, timeoutMs) }
      else -> throw ExecutionException(ToolchainsBundle.message("dialog.message.only.bat.cmd.ps1.files", file))
    }
    return readEnvironmentFileCancellable({ readCmd(file) }, { readCmd(null) })
  }
}

package com.jetbrains.cidr.cpp.toolchains

import com.intellij.util.ShellEnvironmentReader
import java.io.IOException

/**
 * Runs a Windows shell command that prints its environment, over the parent environment, and
 * gives the environment it printed.
 */
@Throws(IOException::class)
fun readEnvironmentWindows(command: ProcessBuilder, parentEnvironment: Map<String, String>, timeoutMs: Int): Map<String, String> {
  command.environment().clear()
  command.environment().putAll(parentEnvironment)
  return ShellEnvironmentReader.readEnvironment(command, timeoutMs.toLong()).first
}

package com.jetbrains.cidr.cpp.toolchains

import com.intellij.execution.ExecutionException
import java.io.IOException

/**
 * Reads the environment a toolchain's environment file (a shell script) sets up, over the parent
 * environment given.
 */
interface EnvironmentReader {
  @Throws(ExecutionException::class, IOException::class)
  fun readEnvironmentFile(file: String, parentEnvironment: Map<String, String>): Map<String, String>
}

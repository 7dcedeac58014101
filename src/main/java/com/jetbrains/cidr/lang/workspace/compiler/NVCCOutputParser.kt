/*
 * Removes a "#$ " prefix from each nvcc output line. It then finds the host compile command, the
 * line defining both __CUDACC__ and __NVCC__, and the line starting with cicc. Both are tokenized
 * once, at construction. The accessors derive the install directory, C++ standard, flags and host
 * compiler from these lines. A line starting with _WIN_PLATFORM switches them to the Windows
 * layout.
 */
package com.jetbrains.cidr.lang.workspace.compiler

import com.intellij.util.execution.ParametersListUtil

/**
 * Parses nvcc output with several commands separated by line breaks.
 */
class NVCCOutputParser(nvccOutput: List<String>) {

  private val outputLines: List<String> = nvccOutput.map { it.substringAfter("#\$ ") }
  private val isWindows = outputLines.any { it.startsWith("_WIN_PLATFORM") }

  private val compileCommand = outputLines.firstOrNull { it.contains("-D__CUDACC__") && it.contains("-D__NVCC__") } ?: ""
  private val ciccCommand = outputLines.firstOrNull { it.startsWith("cicc") } ?: ""

  private val compileFlags = ParametersListUtil.parse(compileCommand)
  private val ciccFlags = ParametersListUtil.parse(ciccCommand)

  /**
   * Takes the text after the last "=" on the line starting with TOP; returns "" when there is no
   * such line.
   */
  fun getCUDAInstallDir() = outputLines.firstOrNull { it.startsWith("TOP") }?.substringAfterLast("=") ?: ""

  /**
   * For example, "--c++17" loses its first two characters and becomes "-std=c++17"; returns ""
   * when cicc has no such flag.
   */
  fun getCxxStandard() = ciccFlags.firstOrNull { it.startsWith("--c++") }?.let { "-std=${it.substring(2)}" } ?: ""

  fun getFlags() = if (isWindows) compileFlags.drop(3).dropLast(1) else compileFlags.drop(1).dropLast(3)

  // Host compiler
  fun getCompiler(): String {
    val defaultComp = compileFlags.first()

    if (!isWindows) return defaultComp

    if (!ciccFlags.contains("--compiler_bindir")) {
      return defaultComp
    }

    val ccBinValueIdx = ciccFlags.indexOfFirst { it == "--compiler_bindir" } + 1
    val ccBinValue = ciccFlags[ccBinValueIdx]
    // For example, "C:/VS/bin/../x" is cut before ".." to "C:/VS/bin/", which gives
    // "C:/VS/bin/cl.exe".
    return "${ccBinValue.substringBefore("..")}cl.exe"
  }

}

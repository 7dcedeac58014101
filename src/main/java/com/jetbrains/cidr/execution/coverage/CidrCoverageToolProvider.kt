package com.jetbrains.cidr.execution.coverage

import com.intellij.execution.configurations.GeneralCommandLine
import java.io.File

/**
 * Finds the executables of a coverage tool.
 */
interface CidrCoverageToolProvider {
  /**
   * A command line of the first executable with the name on the PATH; null when there is none.
   */
  fun findToolOrNull(toolName: String): GeneralCommandLine? {
    val path = System.getenv("PATH") ?: return null
    return path.split(File.pathSeparator)
      .filter { it.isNotEmpty() }
      .map { File(it, toolName) }
      .firstOrNull { it.isFile && it.canExecute() }
      ?.let { GeneralCommandLine(it.path) }
  }
}

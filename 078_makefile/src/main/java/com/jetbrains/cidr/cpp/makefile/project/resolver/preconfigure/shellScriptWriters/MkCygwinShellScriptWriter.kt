/*
 * Runs the generated script by passing its path to the interpreter instead of marking the file
 * executable. The interpreter arguments come first, and the script path goes last. Only the first
 * argument, the interpreter itself, is mapped to a local path.
 */
package com.jetbrains.cidr.cpp.makefile.project.resolver.preconfigure.shellScriptWriters

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import java.nio.charset.Charset
import java.nio.file.Path

class MkCygwinShellScriptWriter(
  environment: CPPEnvironment,
  defaultCharset: Charset,
) : MkPosixShellScriptWriter(environment, defaultCharset) {

  override fun setExecutable(scriptFile: Path) {
    // No-op: the script file is passed to the interpreter explicitly, see buildCommandLine.
  }

  override fun buildCommandLine(scriptFile: Path, interpreterArgs: List<MkParsedArg>): List<MkParsedArg> {
    // The first element must be the interpreter, so an empty list cannot form a command.
    if (interpreterArgs.isEmpty()) {
      throw IllegalArgumentException("Shell interpreter command line is empty")
    }
    return buildList {
      val localInterpreterArgs = interpreterArgs.asSequence()
        .mapIndexed { idx, it ->
          // Only the first argument (the interpreter) is converted to a local path.
          if (idx != 0) return@mapIndexed it
          // If mapping fails, the error is logged and the original argument is kept unchanged.
          val localPath = it.toLocalPath { message ->
            LOGGER.error("Failed to convert \"$it\" to a local path: $message")
          } ?: return@mapIndexed it
          return@mapIndexed MkParsedArg(localPath.toString())
        }
      addAll(localInterpreterArgs)
      // For example, interpreter args ["/bin/sh", "-e"] give [local sh path, "-e", script in
      // environment path form].
      add(scriptFile.toEnvPath())
    }
  }

  private companion object {
    private val LOGGER = Logger.getInstance(MkCygwinShellScriptWriter::class.java)
  }
}

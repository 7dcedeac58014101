package com.jetbrains.cidr.cpp.makefile.io

import com.intellij.execution.configurations.GeneralCommandLine
import com.jetbrains.cidr.cpp.makefile.util.command.MkParsedArg
import java.nio.file.Path

/**
 * Builds the command lines with which the Makefile support runs make and the tools around it.
 */
interface MkCommandLineFactory {
  /**
   * [executable] and [arguments] are env paths and values; [workingDirectory] is a local path; [environment] is added
   * to the variables the command gets.
   */
  fun buildCommandLine(executable: MkParsedArg,
                       workingDirectory: Path,
                       arguments: List<MkParsedArg>,
                       environment: Map<String, String>,
                       usePty: Boolean): GeneralCommandLine
}

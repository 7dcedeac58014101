/*
 * Parser failure for a compile command with no compiler executable; the file, directory and
 * command are kept as fields and fill its localized message.
 */
package com.jetbrains.cidr.cpp.external.system.project.command

import com.intellij.openapi.util.NlsSafe
import com.jetbrains.cidr.cpp.external.system.CLionExternalSystemBundle
import com.jetbrains.cidr.cpp.project.command.CPPCommandParserResult

class NoCompilerExecutable(
  @NlsSafe val file: String,
  @NlsSafe val directory: String,
  @NlsSafe val command: String
) : CPPCommandParserResult.CPPCommandParserFailure(
  CLionExternalSystemBundle.message("command.no.compiler.executable.message", file, directory, command)
)

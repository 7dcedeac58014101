/*
 * Parser failure for a compile command that could not be parsed; the file, directory and command
 * are kept and fill its localized message.
 */
package com.jetbrains.cidr.cpp.external.system.project.command

import com.intellij.openapi.util.NlsSafe
import com.jetbrains.cidr.cpp.external.system.CLionExternalSystemBundle
import com.jetbrains.cidr.cpp.project.command.CPPCommandParserResult

class NoCommand(
  @NlsSafe val file: String,
  @NlsSafe val directory: String,
  @NlsSafe val command: String
) : CPPCommandParserResult.CPPCommandParserFailure(
  CLionExternalSystemBundle.message("command.cannot.parse.message", file, directory, command)
)

/*
 * Failure result for an unusable working directory; it keeps the directory string and command text
 * and formats both into a localized message.
 */
package com.jetbrains.cidr.cpp.external.system.project.command

import com.intellij.openapi.util.NlsSafe
import com.jetbrains.cidr.cpp.external.system.CLionExternalSystemBundle
import com.jetbrains.cidr.cpp.project.command.CPPCommandParserResult.CPPCommandParserFailure

class IncorrectDirectory(
  @NlsSafe
  val directory: String,
  @NlsSafe
  val command: String
) : CPPCommandParserFailure(
  CLionExternalSystemBundle.message(
    "command.incorrect.directory.message",
    directory,
    command
  )
)

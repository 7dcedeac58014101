/*
 * Failure result for an unusable source file entry; it keeps the file string and command text and
 * formats both into a localized message.
 */
package com.jetbrains.cidr.cpp.external.system.project.command

import com.intellij.openapi.util.NlsSafe
import com.jetbrains.cidr.cpp.external.system.CLionExternalSystemBundle
import com.jetbrains.cidr.cpp.project.command.CPPCommandParserResult.CPPCommandParserFailure

class IncorrectFile(
  @NlsSafe
  val file: String,
  @NlsSafe
  val command: String
) : CPPCommandParserFailure(
  CLionExternalSystemBundle.message(
    "command.incorrect.file.message",
    file,
    command
  )
)

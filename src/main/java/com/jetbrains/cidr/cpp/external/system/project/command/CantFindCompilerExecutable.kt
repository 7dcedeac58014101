/*
 * Failure result that keeps the compiler token and the command's display text, and formats both
 * into a localized message; parse returns it when no executable path is resolved.
 */
package com.jetbrains.cidr.cpp.external.system.project.command

import com.intellij.openapi.util.NlsSafe
import com.jetbrains.cidr.cpp.external.system.CLionExternalSystemBundle
import com.jetbrains.cidr.cpp.project.command.CPPCommandParserResult.CPPCommandParserFailure

class CantFindCompilerExecutable(
  @NlsSafe
  val executable: String,
  @NlsSafe
  val command: String
) : CPPCommandParserFailure(
  CLionExternalSystemBundle.message(
    "command.cannot.find.compiler.executable.message",
    executable,
    command
  )
)

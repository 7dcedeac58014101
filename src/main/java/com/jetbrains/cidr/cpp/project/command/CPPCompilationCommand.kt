package com.jetbrains.cidr.cpp.project.command

/**
 * One compilation command as a build tool gives it: the directory it runs in, the source file, and
 * either the whole command line as one string or the split arguments (compiler first).
 */
data class CPPCompilationCommand(
  val directory: String,
  val file: String,
  val command: String?,
  val arguments: List<String>,
) {
  /** The command as the user would write it: the command string, else the arguments joined by spaces. */
  fun toUserString(): String = command ?: arguments.joinToString(" ")
}

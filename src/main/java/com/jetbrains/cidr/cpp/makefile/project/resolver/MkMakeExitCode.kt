package com.jetbrains.cidr.cpp.makefile.project.resolver

/**
 * The exit codes of make (GNU make: 0 when all went well, 2 on errors), and the one the shell gives for a command it
 * cannot find.
 */
enum class MkMakeExitCode(val value: Int) {
  MAKE_SUCCESS(0),
  MAKE_ERROR(2),
  MAKE_EXECUTABLE_NOT_FOUND(127),
}

package com.jetbrains.cidr.cpp.execution.debugger.embedded.wizard

/**
 * How the GDB server set up by the wizard resets the target; DEFAULT leaves it to the server.
 */
enum class ResetStrategy {
  DEFAULT
}

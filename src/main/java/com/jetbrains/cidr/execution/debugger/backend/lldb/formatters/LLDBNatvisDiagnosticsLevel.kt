/*
 * Diagnostics verbosity for the natvis renderers: level is the number sent to the scripts, and
 * description is the displayed name.
 */
package com.jetbrains.cidr.execution.debugger.backend.lldb.formatters

enum class LLDBNatvisDiagnosticsLevel(val description: String, val level: Int) {
  DISABLED("Disabled", 0), ERRORS_ONLY("Errors only", 1), VERBOSE("Verbose", 2);

  override fun toString(): String = description
}

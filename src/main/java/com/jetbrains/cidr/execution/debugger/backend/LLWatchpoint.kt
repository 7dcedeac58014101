package com.jetbrains.cidr.execution.debugger.backend

/**
 * A watchpoint set in the debugger engine on the memory an [expression] names.
 */
class LLWatchpoint(id: Int, val expression: String) : LLCodepoint(id) {
  /**
   * Which accesses stop the program; [paramString] is the GDB/MI option that asks for it and [tupleKey] the
   * tuple GDB answers with.
   */
  enum class AccessType(val paramString: String, val tupleKey: String) {
    READ("-r", "hw-rwpt"),
    WRITE("", "wpt"),
    ANY("-a", "hw-awpt")
  }

  enum class Lifetime { PERSISTENT }
}

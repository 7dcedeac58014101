package com.jetbrains.cidr.execution.debugger.backend

/**
 * A watchpoint set in the debugger engine on the memory an [expression] names.
 */
class LLWatchpoint(id: Int, val expression: String) : LLCodepoint(id) {
  enum class AccessType { READ, WRITE, ANY }

  enum class Lifetime { PERSISTENT }
}

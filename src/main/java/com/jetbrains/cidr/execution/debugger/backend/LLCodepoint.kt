package com.jetbrains.cidr.execution.debugger.backend

/**
 * A code point (breakpoint, watchpoint, ...) set in the debugger engine, known by the engine's [id].
 */
open class LLCodepoint(val id: Int) {
  override fun equals(other: Any?): Boolean = other is LLCodepoint && other.javaClass == javaClass && other.id == id

  override fun hashCode(): Int = id

  override fun toString(): String = "${javaClass.simpleName}#$id"
}

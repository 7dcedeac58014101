package com.jetbrains.cidr.cpp.profiling.error

/** One error a memory tool reported: its kind (the tool's name for it), its message and its parts. */
class MemoryProfileError(val kind: String, val message: String, val problemDescriptions: List<MemoryProfileProblemDescription>) {
  override fun toString(): String = "$kind: $message"
}

package com.jetbrains.cidr.cpp.profiling.error

/** One part of a report, such as the bad access or where the memory was allocated, with its stack. */
class MemoryProfileProblemDescription(val text: String, val stack: MemoryProfileStack) {
  override fun toString(): String = text
}

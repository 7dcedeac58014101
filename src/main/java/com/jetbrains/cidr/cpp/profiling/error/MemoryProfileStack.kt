package com.jetbrains.cidr.cpp.profiling.error

/** The frames of a stack, innermost first. */
class MemoryProfileStack(val frames: List<MemoryProfileFrame>) {
  fun isEmpty(): Boolean = frames.isEmpty()
}

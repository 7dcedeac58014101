package com.jetbrains.cidr.execution.debugger.backend

import com.jetbrains.cidr.execution.debugger.memory.AddressRange

/**
 * A piece of debuggee memory the debugger read: the range and its bytes.
 */
class LLMemoryHunk(val range: AddressRange, bytes: ByteArray) {
  val bytes: List<Byte> = bytes.asList()

  constructor(range: AddressRange, bytes: List<Byte>) : this(range, bytes.toByteArray())

  override fun toString(): String = "LLMemoryHunk($range, ${bytes.size} bytes)"
}

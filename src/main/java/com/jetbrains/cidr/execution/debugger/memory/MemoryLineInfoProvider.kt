package com.jetbrains.cidr.execution.debugger.memory

/**
 * Tells which address a line of a memory view shows.
 */
interface MemoryLineInfoProvider {
  /** The address shown at the (0-based) [line], null for a line that shows none. */
  fun getAddressForLine(line: Int): Address?
}

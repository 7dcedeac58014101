package com.jetbrains.cidr.execution.debugger.memory

/**
 * Something that covers a range of addresses.
 */
interface Interval {
  val range: AddressRange
}

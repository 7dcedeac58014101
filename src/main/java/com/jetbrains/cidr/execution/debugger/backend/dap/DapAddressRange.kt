package com.jetbrains.cidr.execution.debugger.backend.dap

import com.jetbrains.cidr.execution.debugger.backend.features.AddressQualifierSupport
import com.jetbrains.cidr.execution.debugger.memory.AddressRange

class DapAddressRange(
  val value: String?, // e.g. "0x5625edcb5c00-0x5625edcb5cf0"
  qualifierSupport: AddressQualifierSupport?
) {
  /**
   * Parsed once at construction, so every call returns the same range. A null value gives
   * AddressRange.EMPTY.
   */
  private val addressRange: AddressRange = parseAddressRange(value, qualifierSupport)

  fun toAddressRange(): AddressRange {
    /**
     * Instruction range to write to, represented as a hexdecimal number such as 0x7FFE7067,
     * or an arithmetic expression optionally prefixed and/or terminated by [ and ] that depends on a variable
     * value such as [0x7FFE7000+3*index*2+2]. The encoding depends on the programming language and target architecture.
     * Range =  Instruction address range specified by a hexadecimal number of the format "0x##...-0x##...",
     * where the first number is inclusive and the second number exclusive.
     */
    return addressRange
  }
}

package com.jetbrains.cidr.execution.debugger.backend.dap

import com.jetbrains.cidr.execution.debugger.backend.features.AddressQualifierSupport
import com.jetbrains.cidr.execution.debugger.memory.Address
import com.jetbrains.cidr.execution.debugger.memory.AddressRange
import com.jetbrains.cidr.execution.debugger.memory.rangeToExclusive
import com.jetbrains.cidr.execution.debugger.memory.toRange
import com.jetbrains.cidr.execution.debugger.memory.QualifiedAddress

// Pairs of hex digits form bytes; whitespace is skipped and an unpaired trailing digit is dropped.
internal fun parseOpcodes(opcodes: String?): List<Byte> {
  // A null opcode string gives a single zero byte. For example, "8b 45 f" gives 0x8B, 0x45.
  return opcodes?.let {
    buildList {
      var first = true
      var acc = 0
      for (c in opcodes) {
        if (c.isWhitespace()) continue
        val digit = Character.digit(c, 16)
        if (first) acc = digit
        else add((acc shl 4 or digit).toByte())
        first = !first
      }
    }
  } ?: listOf(0.toByte())
}

/**
 * [reference] is either a hex address (prefixed with '0x') or a decimal integer.
 * It is first offered to [qualifierSupport], which may parse it as a qualified address.
 */
@Throws(NumberFormatException::class)
internal fun parseMemoryReference(
  reference: CharSequence, // e.g. "0x5625edcb5c00"
  qualifierSupport: AddressQualifierSupport?
): QualifiedAddress {
  // A qualifier parser takes precedence. Only when it returns null is plain numeric parsing tried.
  qualifierSupport?.parseQualifiedAddress(reference.toString())?.let {
    return it
  }

  // Only a lowercase "0x" prefix selects hex. For example, "0x1000" and "4096" give the same
  // address. Values above 2^64-1 throw NumberFormatException.
  val address =
    if (reference.startsWith("0x")) Address.fromUnsignedLong(java.lang.Long.parseUnsignedLong(reference, 2, reference.length, 16))
    else Address.fromUnsignedLong(java.lang.Long.parseUnsignedLong(reference, 0, reference.length, 10))
  return QualifiedAddress(address, null)
}

internal fun parseAddressRange(
  value: String?, // e.g. "0x5625edcb5c00-0x5625edcb5cf0"
  qualifierSupport: AddressQualifierSupport?
): AddressRange {
  if (value == null) return AddressRange.EMPTY

  /*
   * Instruction range to write to, represented as a hexdecimal number such as 0x7FFE7067,
   * or an arithmetic expression optionally prefixed and/or terminated by [ and ] that depends on a variable
   * value such as [0x7FFE7000+3*index*2+2]. The encoding depends on the programming language and target architecture.
   * Range =  Instruction address range specified by a hexadecimal number of the format "0x##...-0x##...",
   * where the first number is inclusive and the second number exclusive.
   */

  val modulusOffset = value.indexOf("-")
  if (modulusOffset < 0) {
    // A lone address becomes a one-byte range.
    return DapAddress(value, qualifierSupport).toAddressSafe().toRange(1L)
  }

  // The value is split at the first '-'. Either half that fails to parse becomes Address.NULL.
  val startAddress = DapAddress(value.subSequence(0, modulusOffset), qualifierSupport).toAddressSafe()
  val endAddress = DapAddress(value.subSequence(modulusOffset + 1, value.length), qualifierSupport).toAddressSafe()
  // The end is exclusive. For example, "0x1000-0x1010" covers 16 bytes.
  return startAddress.rangeToExclusive(endAddress)
}

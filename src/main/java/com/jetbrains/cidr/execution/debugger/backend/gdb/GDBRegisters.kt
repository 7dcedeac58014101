package com.jetbrains.cidr.execution.debugger.backend.gdb

/**
 * A register value as GDB prints it in raw form (`-data-list-register-values r`): a hex number such as
 * "0x00007ffe3b2c1a40", or a brace-enclosed group of fields for registers made of parts (vector registers on
 * some targets). [width] is the number of bytes the hex digits stand for, 0 when the value is not a plain hex number.
 */
class GDBRegisterValue(@JvmField val hex: String, @JvmField val width: Int, @JvmField val isCompound: Boolean)

private val HEX_NUMBER = Regex("0x(\\p{XDigit}+)")

fun parseRawValue(rawValue: String): GDBRegisterValue {
  val value = rawValue.trim()
  if (value.startsWith("{")) {
    return GDBRegisterValue(value, 0, true)
  }
  val match = HEX_NUMBER.matchEntire(value) ?: return GDBRegisterValue(value, 0, false)
  // two hex digits make one byte; an odd leading digit still takes a byte
  val width = (match.groupValues[1].length + 1) / 2
  return GDBRegisterValue(value, width, false)
}

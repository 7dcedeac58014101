package com.jetbrains.cidr.execution.debugger.memory.hexdump

/**
 * Printable ASCII 32..126 maps to itself; null and other bytes become a middle dot.
 */
internal fun Byte?.toAscii() = if (this != null && this in 32..126) this.toInt().toChar().toString() else "\u00b7"

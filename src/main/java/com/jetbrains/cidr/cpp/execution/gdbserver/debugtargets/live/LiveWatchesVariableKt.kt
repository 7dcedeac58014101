/*
 * Parses text containing '.', 'e' or 'E' as Double first, then tries Long, then BigInteger, and
 * returns NaN if all fail.
 */
@file:JvmName("LiveWatchesVariableKt")

package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets.live

internal fun parseNumber(text: String): Number {
  val numValue = when {
    '.' in text || 'e' in text || 'E' in text -> text.toDoubleOrNull()
    else -> null
  } ?: text.toLongOrNull() ?: text.toBigIntegerOrNull()
  return numValue ?: Double.NaN
}

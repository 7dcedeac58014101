/*
 * Pairs a parsed number with its display text, ordering by Double value; only NaN or infinite
 * Doubles are non-finite.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets.live

data class NumberStringValue(val number: Number, val text: String) : Comparable<NumberStringValue> {
  internal constructor(text: String, numberText: String) : this(parseNumber(numberText), text)

  override fun compareTo(other: NumberStringValue): Int = number.toDouble().compareTo(other.number.toDouble())
  override fun toString(): String = "$text [$number]"
  fun isFinite(): Boolean = number !is Double || kotlin.math.abs(number) <= Double.MAX_VALUE
}

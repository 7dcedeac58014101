/*
 * Wraps a finite number as an OCDFANumberValue that sorts between the two infinities.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.valueProvider

open class OCDFAFiniteNumberValue(val number: Number) : OCDFANumberValue {
  override val representation: String get() = number.toString()
  /**
   * Compares as doubles, so 2 and 2.0 are equal; infinities sort outside.
   */
  override fun compareTo(other: OCDFANumberValue): Int {
    return when (other) {
      is OCDFAFiniteNumberValue -> number.toDouble().compareTo(other.number.toDouble())
      is OCDFANegativeInfValue -> 1
      is OCDFAPositiveInfValue -> -1
    }
  }

  /**
   * Equality needs the same runtime class and equal boxed numbers, so Int 2 and Double 2.0 are
   * unequal here though compareTo gives 0.
   */
  override fun equals(other: Any?): Boolean = other?.javaClass == javaClass && number == (other as OCDFAFiniteNumberValue).number
  override fun hashCode(): Int = number.hashCode()
}

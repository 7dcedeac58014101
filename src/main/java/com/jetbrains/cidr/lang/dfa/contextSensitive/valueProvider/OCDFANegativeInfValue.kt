/*
 * Lower bound of a numeric type, printed as MIN.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.valueProvider

import com.jetbrains.cidr.lang.types.OCNumericType

class OCDFANegativeInfValue(val type: OCNumericType) : OCDFANumberValue {
  override val representation: String = "MIN"
  /**
   * Sorts below every other number and ties only with another negative infinity.
   */
  override fun compareTo(other: OCDFANumberValue): Int = if (other is OCDFANegativeInfValue) 0 else -1
  /**
   * The type is ignored, so all instances are equal and collapse in sets.
   */
  override fun equals(other: Any?): Boolean = other is OCDFANegativeInfValue
  override fun hashCode(): Int = javaClass.hashCode()
}

/*
 * Upper bound of a numeric type, printed as MAX.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.valueProvider

import com.jetbrains.cidr.lang.types.OCNumericType

class OCDFAPositiveInfValue(val type: OCNumericType) : OCDFANumberValue {
  override val representation: String = "MAX"
  /**
   * Sorts above every other number and ties only with another positive infinity.
   */
  override fun compareTo(other: OCDFANumberValue): Int = if (other is OCDFAPositiveInfValue) 0 else 1
  /**
   * The type is ignored, so all instances are equal and collapse in sets.
   */
  override fun equals(other: Any?): Boolean = other is OCDFAPositiveInfValue
  override fun hashCode(): Int = javaClass.hashCode()
}

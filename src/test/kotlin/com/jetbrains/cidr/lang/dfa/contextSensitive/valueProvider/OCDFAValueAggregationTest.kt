/*
 * Checks how aggregate() folds the values that several traces report for one expression into a
 * single value, and that printed forms parse back. An unknown among numbers widens to a range
 * between the smallest and largest bound. An unknown with a non-number, or with both infinities,
 * becomes the shared OCDFAAnythingValue. Known values give one value or a set.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.valueProvider

import com.jetbrains.cidr.lang.types.OCNumericType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

class OCDFAValueAggregationTest {
  /**
   * Numeric type given to the infinity values below.
   */
  private val int = OCNumericType("int")

  @Test
  fun unknownAmongNumbersWidensToRange() {
    // The bounds come from the numbers alone: of 5, 1.5 and 3, the least is 1.5 and the greatest
    // is 5.
    val values = listOf(OCDFAUnknownValue, OCDFAFiniteNumberValue(5), OCDFAFiniteNumberValue(1.5), OCDFAFiniteNumberValue(3))
    assertEquals("[ 1.5, 5 ]", values.aggregate().representation)
    // A negative infinity as the lowest bound prints as MIN, giving [ MIN, 2 ].
    assertEquals("[ MIN, 2 ]", listOf(OCDFAUnknownValue, OCDFANegativeInfValue(int), OCDFAFiniteNumberValue(2)).aggregate().representation)
    // With a single number the range collapses to that number.
    assertEquals("7", listOf(OCDFAUnknownValue, OCDFAFiniteNumberValue(7)).aggregate().representation)
  }

  @Test
  fun unknownWithoutNarrowNumbersIsAnything() {
    assertSame(OCDFAAnythingValue, listOf<OCDFAValue>(OCDFAUnknownValue).aggregate())
    // The empty string is not a number, so the unknown widens to anything even though 1 is
    // present.
    assertSame(OCDFAAnythingValue, listOf(OCDFAUnknownValue, OCDFAEmptyStrValue, OCDFAFiniteNumberValue(1)).aggregate())
    assertSame(OCDFAAnythingValue, listOf(OCDFAUnknownValue, OCDFANegativeInfValue(int), OCDFAPositiveInfValue(int)).aggregate())
  }

  @Test
  fun knownValuesGiveSingleOrSet() {
    assertEquals("nullptr", listOf<OCDFAValue>(OCDFANullptr).aggregate().representation)
    val set = listOf(OCDFAFiniteNumberValue(1), OCDFAEmptyStrValue).aggregate()
    assertEquals("{ 1,  }", set.representation)
    // several traces reporting the same number give that one value
    assertEquals("3", mutableSetOf<OCDFAValue>(OCDFAFiniteNumberValue(3), OCDFAFiniteNumberValue(3)).aggregate().representation)
  }

  @Test
  fun printedFormsParseBack() {
    assertSame(OCDFAUnknownValue, OCDFAUnknownValue.parseOrNull(OCDFAUnknownValue.representation))
    // Only the exact representation parses; the word "unknown" gives null.
    assertNull(OCDFAUnknownValue.parseOrNull("unknown"))
    assertSame(OCDFAEmptyStrValue, OCDFAEmptyStrValue.parseOrNull(""))
    // The enum's value prints in hex, so 255 becomes 0xff.
    assertEquals("A(0xff)", OCDFAEnumValue("A", 255).representation)
  }
}

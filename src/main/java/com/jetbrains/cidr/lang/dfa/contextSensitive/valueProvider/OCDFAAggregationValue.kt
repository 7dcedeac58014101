/*
 * Folds a collection of analysis values into one aggregate: a single value, a set of the distinct
 * values, a numeric range, or the catch-all anything value. An unknown entry forces widening,
 * because the exact set cannot be listed.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.valueProvider

// An unknown value among numbers widens the result to the range between the known minimum and maximum.
fun Collection<OCDFAValue>.aggregate(): OCDFAAggregationValue = when {
  // An unknown value with both infinities would span the whole type, so the result is anything.
  contains(OCDFAUnknownValue) && any { it is OCDFANegativeInfValue } && any { it is OCDFAPositiveInfValue } -> OCDFAAnythingValue
  contains(OCDFAUnknownValue) -> {
    val values = this.filter { it != OCDFAUnknownValue }
    if (!values.all { it is OCDFANumberValue }) {
      OCDFAAnythingValue
    }
    else {
      val numbers = values.map { it as OCDFANumberValue }
      when (numbers.size) {
        // The collection held only unknown entries, so nothing bounds the result.
        0 -> OCDFAAnythingValue
        1 -> OCDFASingleValue(numbers[0])
        else -> {
          val min = numbers.minOrNull()
          val max = numbers.maxOrNull()
          if (min == null || max == null) {
            OCDFAAnythingValue
          }
          else {
            OCDFARangeValue(min, max)
          }
        }
      }
    }
  }
  // Without unknown, an empty collection yields an empty set, and duplicates collapse in toSet.
  size == 1 -> OCDFASingleValue(this.iterator().next())
  else -> OCDFASetOfValues(this.toSet())
}

/*
 * Aggregate for exactly one value, copying its representation once at construction.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.valueProvider

class OCDFASingleValue(value: OCDFAValue) : OCDFAAggregationValue() {
  override val representation: String = value.representation
}

/*
 * Aggregate spanning a closed range between two numbers, printed for example as "[ MIN, MAX ]".
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.valueProvider

class OCDFARangeValue(private val left: OCDFANumberValue, val right: OCDFANumberValue) : OCDFAAggregationValue() {
  override val representation: String
    get() {
      return "[ ${left.representation}, ${right.representation} ]"
    }
}

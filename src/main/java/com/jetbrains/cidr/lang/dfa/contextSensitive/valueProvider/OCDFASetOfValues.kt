/*
 * Aggregate of distinct values printed in braces with commas, for example "{ MIN, MAX }".
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.valueProvider

class OCDFASetOfValues(val values: Set<OCDFAValue>) : OCDFAAggregationValue() {
  override val representation: String
    get() {
      return values.joinToString(prefix = "{ ", postfix = " }") { it.representation }
    }
}

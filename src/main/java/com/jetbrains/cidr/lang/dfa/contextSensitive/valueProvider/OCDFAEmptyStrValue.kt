/*
 * Singleton for an empty string value; parseOrNull accepts only zero-length input and otherwise
 * returns null.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.valueProvider

object OCDFAEmptyStrValue : OCDFAValue {
  override val representation: String = ""

  fun parseOrNull(value: String): OCDFAEmptyStrValue? {
    return if (value == "") {
      OCDFAEmptyStrValue
    }
    else null
  }
}

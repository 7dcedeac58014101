/*
 * Singleton marking an unresolved constant; parseOrNull accepts only the exact text that this
 * object prints.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.valueProvider

object OCDFAUnknownValue : OCDFAValue {
  override val representation: String = "unknown const"

  fun parseOrNull(value: String): OCDFAUnknownValue? {
    return if (value == "unknown const") {
      OCDFAUnknownValue
    }
    else null
  }
}

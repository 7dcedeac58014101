package com.jetbrains.cidr.lang.dfa.contextSensitive.valueProvider

/**
 * What the DFA knows about the values an expression may take: one value, a range, a set, or anything.
 */
sealed class OCDFAAggregationValue : OCDFAValue

/**
 * Nothing narrower than "any value" is known.
 */
object OCDFAAnythingValue : OCDFAAggregationValue() {
  override val representation: String = "any value"
}

/**
 * A value that denotes memory: a null pointer or the element a pointer points to.
 */
sealed interface OCDFAMemoryValue : OCDFAValue

/*
 * Expected annotation whose regex must match the whole actual string.
 */
package com.jetbrains.cidr

internal class RegexAnnotation(val pattern: String) : ExpectedSingleAnnotation {
    override val text: String get() = pattern
    override fun matches(actual: String) = actual.matches(pattern.toRegex())
}

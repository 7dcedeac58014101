/*
 * Expected annotation matched only by exact string equality.
 */
package com.jetbrains.cidr

internal class SimpleAnnotation(val contents: String) : ExpectedSingleAnnotation {
    override val text: String get() = contents
    override fun matches(actual: String) = contents == actual
}

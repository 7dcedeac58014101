/*
 * Swift boolean literals, each holding the exact text it stands for.
 */
package com.jetbrains.swift.symbols.swiftoc.translator.visitors

internal enum class BooleanLiteral(override val text: String) : NilOrBooleanLiteral {
  TRUE("true"), FALSE("false")
}

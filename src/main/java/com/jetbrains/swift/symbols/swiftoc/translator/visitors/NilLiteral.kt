/*
 * Single-value enum that supplies the text of the Swift nil literal.
 */
package com.jetbrains.swift.symbols.swiftoc.translator.visitors

internal enum class NilLiteral(override val text: String) : NilOrBooleanLiteral {
  NIL("nil")
}

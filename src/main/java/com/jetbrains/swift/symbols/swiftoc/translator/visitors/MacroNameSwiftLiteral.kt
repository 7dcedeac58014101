/*
 * Swift literal holding supplied text, kept as its own type.
 */
package com.jetbrains.swift.symbols.swiftoc.translator.visitors

class MacroNameSwiftLiteral(override val text: String) : SwiftLiteral

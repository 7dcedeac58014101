/*
 * Swift literal whose text is any string supplied by the caller.
 */
package com.jetbrains.swift.symbols.swiftoc.translator.visitors

class CommonSwiftLiteral(override val text: String) : SwiftLiteral

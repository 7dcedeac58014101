package com.jetbrains.swift.symbols.swiftoc.translator.visitors

/**
 * Text is emitted into the generated Swift exactly as given.
 */
interface SwiftLiteral {
  val text: String
}

// Stand-in for the Swift language engine's SwiftDeclarationSpecifiers: the modifiers a Swift declaration may carry.
package com.jetbrains.swift.symbols;

public enum SwiftDeclarationSpecifiers {
  CLASS
}

// Stand-in for the Swift language engine's SwiftFunctionSymbol: a Swift function, with its declared function type.
package com.jetbrains.swift.symbols

interface SwiftFunctionSymbol : SwiftSymbol, SwiftCallableSymbol {
  /** Whether the declaration carries the modifier. */
  fun hasSwiftDeclarationSpecifier(specifier: SwiftDeclarationSpecifiers): Boolean

  /** The function's name with its argument labels and types, which tells overloads apart. */
  fun getSignature(project: com.intellij.openapi.project.Project): String
}

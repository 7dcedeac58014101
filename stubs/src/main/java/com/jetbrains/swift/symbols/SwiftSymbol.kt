// Stand-in for the Swift language engine's symbols: a declared Swift name, and the functions among them.
package com.jetbrains.swift.symbols

import com.jetbrains.swift.psi.types.SwiftFunctionType

interface SwiftSymbol {
  val name: String

  val qualifiedName: String?
    get() = name

  val presentableName: String
    get() = name
}

interface SwiftFunctionSymbol : SwiftSymbol, SwiftCallableSymbol {
  val swiftDeclaredType: SwiftFunctionType
}

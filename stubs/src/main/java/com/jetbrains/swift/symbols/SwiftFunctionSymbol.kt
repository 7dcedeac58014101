// Stand-in for the Swift language engine's SwiftFunctionSymbol: a Swift function, with its declared function type.
package com.jetbrains.swift.symbols

import com.jetbrains.swift.psi.types.SwiftFunctionType

interface SwiftFunctionSymbol : SwiftSymbol, SwiftCallableSymbol {
  val swiftDeclaredType: SwiftFunctionType
}

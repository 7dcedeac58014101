// Stand-in for the Swift language engine's SwiftFunctionSymbol: a Swift function, with its declared function type.
package com.jetbrains.swift.symbols

interface SwiftFunctionSymbol : SwiftSymbol, SwiftCallableSymbol

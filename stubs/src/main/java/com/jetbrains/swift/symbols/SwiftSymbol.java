// Stand-in for the Swift language engine's SwiftSymbol: a declaration found in Swift code.
package com.jetbrains.swift.symbols;

public interface SwiftSymbol {
}

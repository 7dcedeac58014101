// Stand-in for the Swift language engine's SwiftGenericParameterSymbol: a generic parameter of a type or function.
package com.jetbrains.swift.symbols;

public interface SwiftGenericParameterSymbol extends SwiftSymbol {
}

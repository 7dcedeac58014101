// Stand-in for the Swift language engine's SwiftPropertySymbol: a stored or computed property.
package com.jetbrains.swift.symbols;

public interface SwiftPropertySymbol extends SwiftMemberSymbol {
}

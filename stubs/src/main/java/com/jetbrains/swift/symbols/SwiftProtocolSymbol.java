// Stand-in for the Swift language engine's SwiftProtocolSymbol: a protocol.
package com.jetbrains.swift.symbols;

public interface SwiftProtocolSymbol extends SwiftTypeSymbol {
}

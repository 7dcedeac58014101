// Stand-in for the Swift language engine's SwiftModuleSymbol: an imported module.
package com.jetbrains.swift.symbols;

public interface SwiftModuleSymbol extends SwiftSymbol {
}

// Stand-in for the Swift language engine's SwiftCallableDeclaration: a function, initializer or subscript declaration.
package com.jetbrains.swift.psi;

public interface SwiftCallableDeclaration extends SwiftSymbolDeclarator {
}

// Stand-in for the Swift language engine's SwiftTypeDeclaration: a class, struct, enum, protocol or extension declaration.
package com.jetbrains.swift.psi;

public interface SwiftTypeDeclaration extends SwiftSymbolDeclarator {
}

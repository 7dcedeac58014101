// Stand-in for the Swift language engine's SwiftClassDeclaration: a class declaration.
package com.jetbrains.swift.psi;

public interface SwiftClassDeclaration extends SwiftTypeDeclaration {
}

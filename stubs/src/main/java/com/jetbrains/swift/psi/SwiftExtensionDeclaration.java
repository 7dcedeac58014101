// Stand-in for the Swift language engine's SwiftExtensionDeclaration: an extension declaration.
package com.jetbrains.swift.psi;

public interface SwiftExtensionDeclaration extends SwiftTypeDeclaration {
}

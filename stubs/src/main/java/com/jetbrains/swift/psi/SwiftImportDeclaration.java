// Stand-in for the Swift language engine's SwiftImportDeclaration: an import of a module.
package com.jetbrains.swift.psi;

public interface SwiftImportDeclaration extends SwiftPsiElement {
}

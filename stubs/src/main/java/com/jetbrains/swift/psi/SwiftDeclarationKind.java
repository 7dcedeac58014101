// Stand-in for the Swift language engine's SwiftDeclarationKind: the kinds of Swift declarations.
package com.jetbrains.swift.psi;

@SuppressWarnings("unused")
public enum SwiftDeclarationKind {
  classDeclaration, structDeclaration, enumDeclaration, protocolDeclaration, extensionDeclaration, typeAliasDeclaration,
  functionDeclaration, variableDeclaration
}

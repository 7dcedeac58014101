// Stand-in for the Swift language engine's SwiftDeclarationKind: the kinds of Swift declarations.
package com.jetbrains.swift.psi;

@SuppressWarnings("unused")
public enum SwiftDeclarationKind {
  classDeclaration, structDeclaration, enumDeclaration, protocolDeclaration, extensionDeclaration, typeAliasDeclaration,
  functionDeclaration, variableDeclaration, module, importStatement, typeAlias, associatedType, globalFunction, localFunction,
  method, initializer, subscript, field, globalVariable, enumCase, prefixOperator, postfixOperator, infixOperator;

  /** Whether the kind is an operator's implementing function; none of the kinds above is. */
  public boolean isOperatorFunction() {
    return false;
  }

  public @org.jetbrains.annotations.NotNull java.util.EnumSet<SwiftDeclarationKind> asEnumSet() {
    return java.util.EnumSet.of(this);
  }
}

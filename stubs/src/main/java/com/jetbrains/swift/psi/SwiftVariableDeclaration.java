// Stand-in for the Swift language engine's SwiftVariableDeclaration: a `let` or `var` declaration.
package com.jetbrains.swift.psi;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface SwiftVariableDeclaration extends PsiElement {
  /** The names it declares, in order. */
  @NotNull List<SwiftIdentifierPattern> getVariables();
}

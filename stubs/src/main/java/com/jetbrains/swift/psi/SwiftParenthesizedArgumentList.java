// Stand-in for the Swift language engine's SwiftParenthesizedArgumentList: the parenthesized arguments of a call.
package com.jetbrains.swift.psi;

public interface SwiftParenthesizedArgumentList extends com.intellij.psi.PsiElement {
  java.util.List<SwiftArgument> getArgumentList();
}

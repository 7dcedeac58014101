/*
 * Writes a call as the member followed by its parenthesized argument list; because it never calls
 * the base addCodeTo, no "owner." prefix is written.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

class FunctionCallExpression(prototype: PsiElement? = null)
    : MemberExpressionBase(prototype) {
  private val arguments: ParenthesizedArgumentList get() = firstChild()

  override
  fun addCodeTo(builder: CodeBuilder) {
    builder.append(member).append(arguments)
  }
}

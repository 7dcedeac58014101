/*
 * Writes a type check as "<expression> is <type>", using both parts from TypeCastingExpression.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

class IsExpression(prototype: PsiElement? = null) : TypeCastingExpression(prototype) {
  override fun addCodeTo(builder: CodeBuilder) {
    builder.append(expression).append(" is ").append(type)
  }
}

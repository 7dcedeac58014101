/*
 * Renders a cast as the operand, then " as ", then the type taken from TypeCastingExpression, for
 * example "x as Int".
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

class AsExpression(prototype: PsiElement? = null) : TypeCastingExpression(prototype) {

  override fun addCodeTo(builder: CodeBuilder) {
    builder
            .append(expression)
            .append(" as ")
            .append(type)
  }

}

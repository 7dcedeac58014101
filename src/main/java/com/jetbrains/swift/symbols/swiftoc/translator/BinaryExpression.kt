/*
 * A binary expression whose left operand, operator and right operand come from its children and
 * are rendered in that order. A space is passed with the first two, giving text such as "a + b".
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

class BinaryExpression(prototype: PsiElement? = null) : CompositeNode(prototype), Expression {

  val left: Expression?
        get() = firstChild()

  val operator: BinaryOperator?
        get() = firstChild()

  val right: Expression?
        get() = lastChild()

  override fun addCodeTo(builder: CodeBuilder) {
    builder
            .append(left, " ")
            .append(operator, " ")
            .append(right)
  }

}

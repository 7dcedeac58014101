/*
 * Shared base for dotted member forms: owner is the first Expression child and member is the last
 * Identifier or ClosureExpression child, and the base output is the owner's code plus a dot.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

abstract class MemberExpressionBase(prototype: PsiElement? = null)
    : CompositeNode(prototype), Expression, Statement {
  val owner: Expression? get() = firstChild()
  val member: Node?
    get() {
      // The search runs from the end, so a trailing name or closure is chosen over an owner that
      // is itself an Identifier.
      return children.lastOrNull {
        it is Identifier || it is ClosureExpression
      }
    }

  override
  fun addCodeTo(builder: CodeBuilder) {
    builder.append(owner?.code + '.')
  }
}

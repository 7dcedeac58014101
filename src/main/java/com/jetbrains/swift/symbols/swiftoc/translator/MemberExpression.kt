/*
 * Writes "owner.member": the base class writes the owner and the dot, then this class appends the
 * member.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement

class MemberExpression(prototype: PsiElement? = null)
    : MemberExpressionBase(prototype) {

  override
  fun addCodeTo(builder: CodeBuilder) {
    super.addCodeTo(builder)
    builder.append(member)
  }
}

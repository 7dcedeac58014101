/*
 * Base for type declaration nodes that render as keyword, name, inheritance clause and body, and
 * that can find a variable declaration in the body by name.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement
import org.jetbrains.annotations.NonNls

/**
 * No space is added after keyword here, so any separating space must be part of the keyword text
 * passed in.
 */
abstract class TypeDeclaration(prototype: PsiElement? = null, @NonNls private val keyword: String) :
  CompositeNode(prototype) {
  val name: Identifier?
    get() = firstChild(Identifier::class)

  private val inheritanceClause: TypeInheritanceClause?
    get() = firstChild(TypeInheritanceClause::class)

  val body: CodeBlock?
    get() = firstChild(CodeBlock::class)

  // First variable declaration in the body that declares the given name.
  fun findDeclaration(name: String): VariableDeclaration? {
    // Returns null when there is no body or no match; a declaration like var a, b matches the name
    // "b" through its second declarator.
    return body?.statements
      ?.firstOrNull { statement ->
        statement is VariableDeclaration && statement.declarators.any { it.name?.text == name }
      } as? VariableDeclaration
  }

  override fun addCodeTo(builder: CodeBuilder) {
    builder.append(keyword).append(name, " ").append(inheritanceClause, " ").append(body)
  }
}

/*
 * Turns a function node into Swift declaration text and picks one of three shapes from the name's
 * code: deinit for "dealloc", init for "init", and func for any other name. Child parts are looked
 * up on each call. throwKind is a mutable field that is read only when the func form is written.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.psi.PsiElement
import com.jetbrains.swift.symbols.SwiftCallableSymbol

class FunctionDeclaration(prototype: PsiElement? = null)
    : CompositeNode(prototype), Statement {
  private val specifiers: List<DeclarationSpecifier>
    get() = allChildren()

  val name: Identifier? get() = firstChild()
  private val result: FunctionResult? get() = firstChild()
  private val parameterClause: ParameterClause? get() = firstChild()

  var throwKind: SwiftCallableSymbol.ThrowKind = SwiftCallableSymbol.ThrowKind.NONE

  val body: CodeBlock?
    get() {
      return firstChild()
    }

  override
  fun addCodeTo(builder: CodeBuilder) {
    val specifiers = specifiers
    val nameCode = name?.code

    // A name of "dealloc" becomes a deinit that keeps only the body, so parameters, result,
    // specifiers and throwKind are all dropped.
    if (nameCode == "dealloc") {
      builder.append("deinit ").append(body)
      return
    }

    // An init keeps its parameter clause and body but writes no specifiers, result or throw
    // marker.
    if (nameCode == "init") {
      builder.append("init ").append("(").append(parameterClause).append(")").append(body)
      return
    }

    // For example, THROWS with the name foo gives "func foo(...) throws " before the result.
    val throwKindCode = when(throwKind) {
      SwiftCallableSymbol.ThrowKind.NONE -> ""
      SwiftCallableSymbol.ThrowKind.THROWS -> " throws"
      SwiftCallableSymbol.ThrowKind.RETHROWS -> " rethrows"
    }

    // Specifiers and their trailing space are written only when the list is non-empty, so a plain
    // function starts directly with "func ".
    builder
        .run { if (specifiers.isNotEmpty()) append(this@FunctionDeclaration.specifiers).append(" ") else this }
        .append("func ").append(nameCode)
        .append("(").append(parameterClause).append(')' + throwKindCode + ' ')
        .append(result)
        .append(body)
  }
}

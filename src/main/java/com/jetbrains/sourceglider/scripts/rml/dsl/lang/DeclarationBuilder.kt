package com.jetbrains.sourceglider.scripts.rml.dsl.lang

import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlDeclaration

/** Collects the relations of an input, output or temp block: `+relation` declares one. */
class DeclarationBuilder {
  private val declarations = mutableListOf<RmlDeclaration>()

  operator fun RmlRelation.unaryPlus() {
    declarations.add(RmlDeclaration(name, domainNames))
  }

  fun build(): List<RmlDeclaration> = declarations.toList()
}

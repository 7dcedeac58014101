/*
 * Supplies a statement block that, when invoked on a StatementBlockBuilder, unites
 * allowNullDereferences with AllowNullDereferencesRelation in that builder.
 */
package com.jetbrains.cidr.lang.dfa.analyzes.extensions

import com.intellij.rml.dfa.analyzes.allowNullDereferences
import com.intellij.rml.dfa.rml.dsl.lang.StatementBlockBuilder

internal object AllowNullDereferencesBlock : (StatementBlockBuilder) -> Unit {
  override fun invoke(builder: StatementBlockBuilder) {
    builder.unite(allowNullDereferences, AllowNullDereferencesRelation)
  }
}

/*
 * Holds the init and loop blocks of one fixpoint loop until build turns them into an
 * RmlIncrementalizeStatement naming the given relations.
 */
package com.jetbrains.sourceglider.scripts.rml.dsl.lang

import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlIncrementalizeStatement
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlStatementBlock

/** Builds a fixpoint loop over [relations]: the init block and the loop block. */
class IncrementalizeBuilder(private val relations: List<RmlRelation>, private val names: RmlVariableNames) {
  /**
   * Both blocks start empty, so an omitted init or loop stays empty, and calling either one twice
   * keeps only the last block.
   */
  private var initBlock = RmlStatementBlock(emptyList())
  private var loopBlock = RmlStatementBlock(emptyList())

  fun init(body: StatementBlockBuilder.() -> Unit) {
    initBlock = StatementBlockBuilder(names).apply(body).build()
  }

  fun loop(body: StatementBlockBuilder.() -> Unit) {
    loopBlock = StatementBlockBuilder(names).apply(body).build()
  }

  fun build(): RmlIncrementalizeStatement = RmlIncrementalizeStatement(relations.map { it.name }, initBlock, loopBlock)
}

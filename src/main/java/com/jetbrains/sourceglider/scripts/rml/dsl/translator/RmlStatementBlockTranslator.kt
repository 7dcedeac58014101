/*
 * Hands each statement to the statement translator passed in and wraps the results in one
 * StmtSequence.
 */
package com.jetbrains.sourceglider.scripts.rml.dsl.translator

import com.jetbrains.sourceglider.scripts.rml.ast.Stmt
import com.jetbrains.sourceglider.scripts.rml.ast.StmtSequence
import com.jetbrains.sourceglider.scripts.rml.dsl.ast.RmlStatementBlock
import com.jetbrains.sourceglider.scripts.rml.parser.Context

/** Translates a block into the sequence of its translated statements, in order. */
class RmlStatementBlockTranslator(
    private val context: Context,
    private val statementTranslator: RmlStatementTranslator
) {
    /**
     * An empty block gives an empty sequence; a statement that fails stops the map and its
     * exception propagates.
     */
    fun translate(block: RmlStatementBlock): Stmt =
        StmtSequence(block.statements.map { statementTranslator.translate(it) }, context)
}

/*
 * Root AST node holding a script's options, declarations and top-level statement block; toString
 * prints them as tab-indented sections.
 */
package com.jetbrains.sourceglider.scripts.rml.dsl.ast

class RmlProgram(
    val options: List<RmlOption>,
    val inputDeclarations: List<RmlDeclaration>,
    val outputDeclarations: List<RmlDeclaration>,
    val tempDeclarations: List<RmlDeclaration>,
    val statementBlock: RmlStatementBlock
) {
    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("options:\n\t" + options.joinToString("\n\t"))
        sb.append('\n')
        sb.append("input:\n\t" + inputDeclarations.joinToString("\n\t"))
        sb.append('\n')
        sb.append("output:\n\t" + outputDeclarations.joinToString("\n\t"))
        sb.append('\n')
        // Temp declarations are not printed, and only the block's statements are listed, each on
        // its own tab-indented line.
        sb.append("program:\n\t" + statementBlock.statements.joinToString("\n\t"))
        return sb.toString()
    }
}

/*
 * Statement-block builder that reassigns functionResultPT from FunctionResultRelation, which keeps
 * the existing facts for the current function and widens virtual-method results.
 */
package com.jetbrains.cidr.lang.dfa.analyzes.extensions

import com.intellij.rml.dfa.analyzes.extensions.functionResultPT
import com.intellij.rml.dfa.rml.dsl.lang.StatementBlockBuilder

@Suppress("LightClassUsage")
internal object FunctionResultBlock : (StatementBlockBuilder) -> Unit {
    override fun invoke(block: StatementBlockBuilder) {
        block.apply {
            functionResultPT assign FunctionResultRelation
        }
    }
}

/*
 * Used as a statement-block builder, it assigns the aliasing relation and the two relations built
 * on it, all sharing one extension.
 */
package com.jetbrains.cidr.lang.dfa.analyzes.extensions

import com.intellij.rml.dfa.analyzes.extensions.aliasingConsts
import com.intellij.rml.dfa.analyzes.extensions.inputVarMayBeAliased
import com.intellij.rml.dfa.rml.dsl.lang.StatementBlockBuilder

internal class InitBlock(private val extension: CppCallExtension) : (StatementBlockBuilder) -> Unit {
    override fun invoke(block: StatementBlockBuilder) {
        block.apply {
            // Both later right-hand sides read InputVarAliasedWithRecord through this same
            // extension.
            extension.InputVarAliasedWithRecord assign InputVarAliasedRelation
            inputVarMayBeAliased assign InputVarMayBeAliased(extension)
            aliasingConsts assign AliasingConsts(extension)
        }
    }
}

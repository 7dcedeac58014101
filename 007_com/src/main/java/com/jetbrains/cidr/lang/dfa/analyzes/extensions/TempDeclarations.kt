/*
 * Adds the temporary relations to a declaration builder; InputVarAliasedWithRecord, which
 * InitBlock assigns, is declared on the extension both classes receive.
 */
package com.jetbrains.cidr.lang.dfa.analyzes.extensions

import com.intellij.rml.dfa.rml.dsl.lang.DeclarationBuilder

@Suppress("LightClassUsage")
internal class TempDeclarations(private val extension: CppCallExtension) : (DeclarationBuilder) -> Unit {
    override fun invoke(declaration: DeclarationBuilder) {
        declaration.apply {
            // Inherited temporary declarations, followed by the aliasing relation.
            +getTemp(extension)
            +extension.InputVarAliasedWithRecord
        }
    }
}

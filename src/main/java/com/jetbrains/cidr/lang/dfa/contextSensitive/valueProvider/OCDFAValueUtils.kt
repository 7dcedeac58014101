/*
 * Resolves the type of a variable from an element whose parent is its declarator.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.valueProvider

import com.intellij.psi.PsiElement
import com.jetbrains.cidr.lang.psi.OCDeclarator
import com.jetbrains.cidr.lang.symbols.OCResolveContext
import com.jetbrains.cidr.lang.types.OCType

fun getTypeOfVarDeclaration(varDeclaration: PsiElement) : OCType? {
    // Returns null unless the parent is an OCDeclarator with a symbol. The type is resolved in a
    // context built from that declarator.
    val declarator = varDeclaration.parent as? OCDeclarator ?: return null
    val symbol = declarator.symbol ?: return null
    val context = OCResolveContext.forPsi(declarator)
    return symbol.type.resolve(context)
}

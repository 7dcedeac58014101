/*
 * Supplies the struct fields that are offered when generating a stream output operator, in the
 * order processFields visits them. declarationFile and hasRequiredIncludes are mutable state for
 * callers to set.
 */
package com.jetbrains.cidr.lang.generate.actions

import com.intellij.psi.PsiElement
import com.jetbrains.cidr.lang.psi.OCFile
import com.jetbrains.cidr.lang.symbols.OCSymbolKind
import com.jetbrains.cidr.lang.symbols.cpp.OCDeclaratorSymbol
import com.jetbrains.cidr.lang.symbols.cpp.OCStructSymbol
import com.jetbrains.cidr.lang.util.OCCodeInsightUtil

class OCGenerateStreamOutputOperatorContext(parent: OCStructSymbol, context: PsiElement)
    : OCCppActionContext<OCStructSymbol, OCDeclaratorSymbol>(parent, context) {
    var declarationFile: OCFile? = null
    var hasRequiredIncludes = false

    override val memberCandidates: Collection<OCDeclaratorSymbol>
        get() {
            val list = ArrayList<OCDeclaratorSymbol>()
            parent.processFields { field ->
                if (field.kind == OCSymbolKind.STRUCT_FIELD && !field.isFriendOrStatic && !OCCodeInsightUtil.isUnnamed(field)) {
                    list.add(field)
                }
                // Returning true lets processFields continue through every field.
                true
            }
            return list
        }
}

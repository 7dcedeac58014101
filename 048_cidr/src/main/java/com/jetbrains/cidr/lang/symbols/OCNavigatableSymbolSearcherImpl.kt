/*
 * Finds the definitions of functions that match a qualified signature. Under a read action, it
 * pulls the symbols named like the function from the global symbol cache and keeps those whose
 * stripped signature equals the stripped input. A second read action resolves each kept symbol to
 * its definition, dropping results that are not navigable, are no longer valid, or are duplicates.
 */
package com.jetbrains.cidr.lang.symbols

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.psi.NavigatablePsiElement
import com.intellij.util.CommonProcessors
import com.intellij.util.containers.stream
import com.jetbrains.cidr.lang.symbols.cpp.OCFunctionSymbol
import com.jetbrains.cidr.lang.symbols.symtable.OCGlobalProjectSymbolsCache

class OCNavigatableSymbolSearcherImpl : OCNavigatableSymbolSearcher() {

    override fun doFindNavigatableSymbols(qualifiedSignature: String, project: Project): Array<NavigatablePsiElement> {
        val innerSignature = stripSignature(qualifiedSignature)
        val functionName = getFunctionName(qualifiedSignature)
        val processor = object : CommonProcessors.CollectProcessor<OCSymbol>() {
            // Only function symbols are collected, and they are compared on stripped signatures.
            override fun accept(symbol: OCSymbol?): Boolean =
                symbol is OCFunctionSymbol && stripSignature(symbol.getSignature(project)) == innerSignature
        }

        ApplicationManager.getApplication().runReadAction {
            OCGlobalProjectSymbolsCache.processTopLevelAndMemberSymbols(project, processor, functionName)
        }

        // The cast holds because accept admits only OCFunctionSymbol instances.
        val symbols = processor.results.map { it as OCFunctionSymbol }.toTypedArray()
        return ApplicationManager.getApplication().runReadAction(Computable {
            symbols.stream()
                .map { it.locateDefinition(project) }
                .filter { it is NavigatablePsiElement && it.isValid }
                .distinct()
                .map { it as NavigatablePsiElement }
                .toArray { length: Int -> arrayOfNulls<NavigatablePsiElement>(length) }
        })
    }

    internal fun stripSignature(signature: String?): String {
        return getStrippedSignature(signature)
    }
}

/*
 * Looks up the definitions of functions that match a qualified signature so they can be navigated
 * to. It collects candidate function symbols from the project's global symbol cache under the
 * function name inside one read action. A second read action then resolves each symbol to its
 * definition element.
 */
package com.jetbrains.cidr.lang.symbols

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.project.Project
import com.intellij.psi.NavigatablePsiElement
import com.intellij.util.CommonProcessors
import com.jetbrains.cidr.lang.symbols.cpp.OCFunctionSymbol
import com.jetbrains.cidr.lang.symbols.symtable.OCGlobalProjectSymbolsCache

class OCNavigatableSymbolSearcherImpl : NavigatableSymbolSearcherBridge() {
  override fun getNavigatableSymbols(qualifiedSignature: String, project: Project): Array<NavigatablePsiElement> {
    val strippedSignature = qualifiedSignature.stripSignature()
    val name = qualifiedSignature.getFunctionName()

    // Keeps only function symbols that are not predeclarations and whose resolved qualified name,
    // stripped the same way as the input, equals the stripped input signature.
    val processor = object : CommonProcessors.CollectProcessor<OCSymbol>() {
      override fun accept(symbol: OCSymbol) =
        (symbol is OCFunctionSymbol && !symbol.isPredeclaration
         && symbol.getResolvedQualifiedName(OCResolveContext.forSymbol(symbol, project))
           ?.let { strippedSignature == it.toString().stripSignature() } == true)
    }
    ApplicationManager.getApplication().runReadAction {
      OCGlobalProjectSymbolsCache.processTopLevelAndMemberSymbols(project, processor, name)
    }
    // The cast cannot fail, because the processor only collects symbols that passed the
    // OCFunctionSymbol check in accept.
    val symbols = processor.results.map { it as OCFunctionSymbol }.toTypedArray()
    return runReadAction {
      // Definitions that are not navigatable or no longer valid are dropped, and distinct removes
      // the same element reached through several symbols.
      symbols.map { it.locateDefinition(project) }
        .filterIsInstance(NavigatablePsiElement::class.java)
        .filter { it.isValid }
        .distinct()
        .toTypedArray()
    }
  }

  private fun String.stripSignature() = getStrippedSignature(this)
}

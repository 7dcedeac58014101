package com.intellij.profiler.clion

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.lang.symbols.OCSymbol
import com.jetbrains.cidr.lang.symbols.OCSymbolKind
import com.jetbrains.cidr.lang.symbols.symtable.OCGlobalProjectSymbolsCache

/**
 * Finds the functions of the project that a DTrace frame names, such as "ns::Klass::method": the
 * symbols of the last name part, definitions first.
 */
class DTraceSymbolSearcher {
  fun findBySignature(signature: String, project: Project): List<OCSymbol> {
    val name = signature.substringAfterLast("::")
    if (name.isEmpty()) return emptyList()
    val found = mutableListOf<OCSymbol>()
    OCGlobalProjectSymbolsCache.processTopLevelAndMemberSymbols(project, { symbol ->
      if (symbol.name == name && symbol.kind in FUNCTION_KINDS) found.add(symbol)
      true
    }, name)
    return found.sortedBy { if (it.isDefinition) 0 else 1 }
  }

  private companion object {
    val FUNCTION_KINDS = setOf(OCSymbolKind.FUNCTION_DECLARATION, OCSymbolKind.FUNCTION_PREDECLARATION)
  }
}

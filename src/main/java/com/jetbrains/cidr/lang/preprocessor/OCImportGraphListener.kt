/*
 * Keeps the project's import graph in step with symbol tables. When a table is added, each file it
 * includes is registered with the table's file as includer, and the same edges are removed before
 * the table goes away. Both paths use the same traversal, so whatever edges the traversal finds
 * get added or removed alike.
 */
package com.jetbrains.cidr.lang.preprocessor

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.lang.modulemap.resolve.ModuleMapManager
import com.jetbrains.cidr.lang.symbols.cpp.OCIncludeSymbol
import com.jetbrains.cidr.lang.symbols.objc.OCModuleImportSymbol
import com.jetbrains.cidr.lang.symbols.symtable.FileSymbolTable
import com.jetbrains.cidr.lang.symbols.symtable.FileSymbolTablesPackListener

class OCImportGraphListener(private val project: Project) : FileSymbolTablesPackListener {
  override fun afterTableAddedToPack(table: FileSymbolTable) {
    val importGraph = OCImportGraph.getInstance(project)
    processIncludesWithIncluder(table) { imported, includer ->
      importGraph.addHeaderIncluder(imported, includer)
    }
  }

  override fun beforeTableRemovedFromPack(table: FileSymbolTable) {
    val importGraph = OCImportGraph.getInstance(project)
    processIncludesWithIncluder(table) { imported, includer ->
      importGraph.removeHeaderIncluder(imported, includer)
    }
  }

  private fun processIncludesWithIncluder(table: FileSymbolTable, processInclude: (VirtualFile, VirtualFile) -> Unit) {
    for (symbol in table.contents) {
      if (symbol is OCIncludeSymbol) {
        // An include whose target file did not resolve adds no edge.
        symbol.targetFile?.also { processInclude(it, table.containingFile) }
      }
      else if (symbol is OCModuleImportSymbol) {
        // A module import counts as including every header of the matching top-level module in the
        // global module map cache. It is skipped if the name or the module is missing.
        val topLevelModuleName = symbol.moduleName ?: continue
        val topLevelModule = ModuleMapManager.getInstance(project).globalCache.findModule(topLevelModuleName) ?: continue
        // Headers whose files are no longer valid are filtered out before edges are recorded.
        topLevelModule.includeHeaders.asSequence().filter { it.isValid }.forEach { processInclude(it, table.containingFile) } // todo validity ?
      }
    }
  }
}

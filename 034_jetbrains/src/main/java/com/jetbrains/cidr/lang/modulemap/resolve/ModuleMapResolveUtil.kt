/*
 * Hands every module import and include symbol found in a module's headers to a visitor, following
 * nested includes only into files the module's path resolver contains. The public function takes
 * each header in turn, reserves it in a fresh context derived from the caller's context and builds
 * that header's symbol table. The private overload then walks the table with a processing state
 * whose file filter is the module's resolver. The visitor sees only import and include symbols,
 * and it receives them in the order the table yields them.
 */
package com.jetbrains.cidr.lang.modulemap.resolve

import com.google.common.base.Predicates
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.jetbrains.cidr.lang.OCLanguageUtils
import com.jetbrains.cidr.lang.modulemap.symbols.ModuleMapSymbol
import com.jetbrains.cidr.lang.preprocessor.OCImmutableInclusionContext
import com.jetbrains.cidr.lang.preprocessor.OCInclusionContext
import com.jetbrains.cidr.lang.symbols.OCSymbol
import com.jetbrains.cidr.lang.symbols.cpp.OCIncludeSymbol
import com.jetbrains.cidr.lang.symbols.objc.OCModuleImportSymbol
import com.jetbrains.cidr.lang.symbols.symtable.FileSymbolTable
import com.jetbrains.cidr.lang.symbols.symtable.serialization.SerializationSession
import java.util.function.Predicate

fun processImportsRecursivelySkippingNonModuleHeaders(
        headers: List<VirtualFile>,
        module: ModuleMapSymbol,
        context: OCImmutableInclusionContext,
        serializationSession: SerializationSession? = null,
        visitor: IncludeImportVisitor
) {
    val project = context.project
    val psiManager = PsiManager.getInstance(project)
    val pathResolver = module.pathResolver
    headers.forEach { header ->
        val headerContext = context.derive()
        if (headerContext.reserveInclude(header, true)) {
            // If no PSI file is found, or it is not an OC-resolvable file, table stays null and
            // the header is skipped without any report.
            val file = OCLanguageUtils.asFileWithOCResolve(psiManager.findFile(header))
            val table = file?.let { FileSymbolTable.forFile(it, headerContext, serializationSession) }

            table?.let { processImportsRecursivelySkippingNonModuleHeaders(it, headerContext, visitor, pathResolver) }
        }
    }
}

private fun processImportsRecursivelySkippingNonModuleHeaders(
        table: FileSymbolTable,
        context: OCInclusionContext?,
        visitor: IncludeImportVisitor,
        pathResolver: ModuleMapPathResolver
) {
    // Passed to the processing state as its file filter, so whether a target file counts is
    // decided only by containsHeader on this module's resolver.
    val dontGoOutOfCurrentModule = Predicate<VirtualFile> { targetFile ->
        pathResolver.containsHeader(targetFile)
    }

    val state = FileSymbolTable.ProcessingState(context, true, dontGoOutOfCurrentModule, Predicates.alwaysFalse())
    table.processSymbols(
            { symbol -> processSymbol(visitor, symbol) },
            null,
            state,
            null,
            null,
            null
    )
}


/**
 * Ignores every symbol that is neither a module import nor an include, and returns true in every
 * case.
 */
private fun processSymbol(visitor: IncludeImportVisitor, symbol: OCSymbol): Boolean {
    when (symbol) {
        is OCModuleImportSymbol -> visitor.visitImport(symbol)
        is OCIncludeSymbol -> visitor.visitInclude(symbol)
    }
    return true
}

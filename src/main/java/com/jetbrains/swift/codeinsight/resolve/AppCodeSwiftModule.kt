/*
 * Builds the Objective-C symbols that a Swift module sees through its bridging headers. A header
 * is skipped if it is invalid, does not open as an OCFile or has no symbol table. Each remaining
 * header is walked with a ProcessingState whose include filter keeps only files of this module or
 * of no module. Every symbol goes to one shared processor that fills a single
 * SwiftGlobalSymbolsImpl. The shared EMPTY instance is returned when there are no headers or
 * nothing was processed; otherwise the filled table is compacted and returned.
 */
package com.jetbrains.swift.codeinsight.resolve

import com.google.common.base.Predicates
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.jetbrains.cidr.lang.modulemap.resolve.ModuleMapManager
import com.jetbrains.cidr.lang.preprocessor.OCInclusionContext
import com.jetbrains.cidr.lang.psi.OCFile
import com.jetbrains.cidr.lang.symbols.symtable.FileSymbolTable
import com.jetbrains.cidr.lang.symbols.symtable.FileSymbolTable.ProcessingState
import com.jetbrains.swift.languageKind.SwiftLanguageKind
import com.jetbrains.swift.psi.types.SwiftPlace
import com.jetbrains.cidr.xcode.XcodeEx
import com.jetbrains.swift.symbols.SwiftBridgeVirtualFile
import java.util.function.Predicate

abstract class AppCodeSwiftModule : UserDataHolderBase(), SwiftModule {

  override fun buildBridgedSymbols(): SwiftGlobalSymbols {
    val headers = bridgingHeaders
    if (headers.isEmpty()) return SwiftGlobalSymbols.EMPTY

    val configuration = this.configuration
    val project = configuration.project
    val psiManager = PsiManager.getInstance(project)
    val moduleMapManager = ModuleMapManager.getInstance(project)
    val bridgedSymbols = SwiftGlobalSymbolsImpl(SwiftGlobalSymbols.SymbolsOrigin.OBJC, this)
    val processor = SwiftGlobalSymbolsImpl.SymbolProcessor(bridgedSymbols, SwiftPlace.of(project), false)
    val moduleName = name


    // Skips bridge files, files inside Xcode and headers belonging to other modules
    val includePredicate1 = Predicate<VirtualFile> {
      if (it is SwiftBridgeVirtualFile) return@Predicate false
      if (XcodeEx.isFileInsideXcodeDir(it, project)) return@Predicate false
      val bridgingHeaderModule = moduleMapManager.findModule(it, configuration)
      // A file with no module-map module counts as belonging to this module; otherwise the
      // module's qualified name must equal this module's name.
      bridgingHeaderModule == null || bridgingHeaderModule.qualifiedName == moduleName
    }
    for (h in headers) {
      if (!h.isValid) continue
      val file = psiManager.findFile(h) as? OCFile ?: continue
      // Headers are read in the context that comes before a precompiled header, with Swift as the
      // language kind.
      val context = OCInclusionContext.beforePCHFileContext(configuration, SwiftLanguageKind, file)
      val table = FileSymbolTable.forFile(h, context) ?: continue

      val ps = ProcessingState(context, false, includePredicate1, Predicates.alwaysTrue())
      table.processSymbols(processor, null, ps, null, null, null)
    }

    if (!processor.isAnyProcessed) return SwiftGlobalSymbols.EMPTY
    bridgedSymbols.compact()
    return bridgedSymbols
  }
}

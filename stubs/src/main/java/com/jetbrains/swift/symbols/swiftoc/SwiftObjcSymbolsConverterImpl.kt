// Stand-in for the Swift language engine's SwiftObjcSymbolsConverterImpl: imports a file's Objective-C symbols into the mapping.
package com.jetbrains.swift.symbols.swiftoc

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.util.Processor
import com.jetbrains.cidr.lang.preprocessor.OCInclusionContext
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.swift.symbols.SwiftSymbol

open class SwiftObjcSymbolsConverterImpl(val myProject: Project, val myFile: PsiFile, val myConfiguration: OCResolveConfiguration?) :
  com.jetbrains.swift.symbols.SwiftObjcSymbolsConverter {
  /** The frameworks whose modules gave symbols, to be imported. */
  val myUsedFrameworks: MutableSet<String> = HashSet()

  /** Looks the Objective-C symbol up among the Swift symbols; without the engine there are none to find. */
  protected open fun findSwiftSymbolAndAddImport(symbol: com.jetbrains.cidr.lang.symbols.OCSymbol,
                                                 processor: com.jetbrains.swift.codeinsight.resolve.processor.SwiftSymbolProcessor): Boolean = false

  /** Without symbol tables there is nothing to import; the processor is not called. */
  override fun processSymbols(context: OCInclusionContext, processor: Processor<in SwiftSymbol>): Boolean = true
}

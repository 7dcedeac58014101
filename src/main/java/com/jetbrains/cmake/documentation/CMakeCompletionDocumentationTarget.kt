/*
 * Serves as the documentation target for completion items. It maps a command, variable or module
 * completion symbol to a documentation kind and a page name, then loads that page asynchronously
 * through the page provider. The symbol pointer, the provider and the optional anchor live in a
 * single pointer object, which createPointer returns as it is and from which pageProvider and
 * anchor are read. The link handler builds new instances with an anchor for # links.
 */
package com.jetbrains.cmake.documentation

import com.intellij.lang.documentation.DocumentationResult
import com.intellij.lang.documentation.DocumentationTarget
import com.intellij.model.Pointer
import com.intellij.model.Symbol
import com.intellij.navigation.TargetPresentation
import com.intellij.openapi.diagnostic.debug
import com.jetbrains.cmake.CMakePsiLog.LOG
import com.jetbrains.cmake.symbols.CMakeCommandCompletionSymbol
import com.jetbrains.cmake.symbols.CMakeModuleCompletionSymbol
import com.jetbrains.cmake.symbols.CMakeVariableCompletionSymbol

class CMakeCompletionDocumentationTarget(val symbol: Symbol,
                                         pageProvider: CMakeDocumentationPageProvider,
                                         anchor: String? = null) : DocumentationTarget {
  /**
   * All state sits in the pointer, so the pointer returned by createPointer carries the provider
   * and anchor along with the symbol.
   */
  private val pointer = CMakeCompletionDocumentationTargetPointer(symbol.createPointer(), pageProvider, anchor)

  val pageProvider: CMakeDocumentationPageProvider
    get() = pointer.pageProvider

  val anchor: String?
    get() = pointer.anchor


  override fun createPointer(): Pointer<out DocumentationTarget> = pointer

  override fun presentation(): TargetPresentation = TargetPresentation.builder(symbol.toString()).presentation()

  override fun computeDocumentation(): DocumentationResult? {
    // Any other symbol type leaves kind and page null, and the method then returns null without
    // starting async work.
    val kind = when (symbol) {
      is CMakeCommandCompletionSymbol -> DocumentationKind.COMMAND
      is CMakeVariableCompletionSymbol -> DocumentationKind.VARIABLE
      is CMakeModuleCompletionSymbol -> DocumentationKind.MODULE
      else -> null
    }

    // Module pages take a Find prefix, e.g. moduleName "Boost" gives page "FindBoost".
    val page = when (symbol) {
      is CMakeCommandCompletionSymbol -> symbol.commandName
      is CMakeVariableCompletionSymbol -> symbol.variableName
      is CMakeModuleCompletionSymbol -> "Find${symbol.moduleName}"
      else -> null
    }

    if (page != null && kind != null) {
      // The page is read inside the async block; if the provider finds no page, the result is null
      // and neither the debug line nor the usage event is recorded.
      return DocumentationResult.asyncDocumentation {
        val html = pageProvider.getDocumentationPage(page, kind) ?: return@asyncDocumentation null

        LOG.debug {
          "Showing documentation for completion element: page: $page, kind: $kind"
        }

        CMakeDocumentationUsageCollector.SHOWN.log(kind, false)

        // The anchor comes from the constructor and is null unless a caller passed one.
        DocumentationResult.documentation(html)
          .anchor(anchor)
      }
    }

    return null
  }
}

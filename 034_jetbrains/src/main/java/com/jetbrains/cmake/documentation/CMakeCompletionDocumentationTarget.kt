/*
 * Shows CMake reference documentation for a symbol offered in code completion. The symbol's
 * subtype picks both the documentation kind and the page name. The page provider fetches the HTML
 * inside an async block, and the anchor chooses where the page is scrolled. The pointer built at
 * construction holds the provider and the anchor, and the public properties read them back from
 * it.
 */
package com.jetbrains.cmake.documentation

import com.intellij.model.Pointer
import com.intellij.model.Symbol
import com.intellij.platform.backend.documentation.DocumentationResult
import com.intellij.platform.backend.documentation.DocumentationTarget
import com.intellij.platform.backend.presentation.TargetPresentation
import com.jetbrains.cmake.CMakePsiLog
import com.jetbrains.cmake.symbols.CMakeCommandCompletionSymbol
import com.jetbrains.cmake.symbols.CMakeCompletionSymbol
import com.jetbrains.cmake.symbols.CMakeModuleCompletionSymbol
import com.jetbrains.cmake.symbols.CMakeVariableCompletionSymbol

/**
 * Documentation target for CMake completion elements
 */
class CMakeCompletionDocumentationTarget(
    val symbol: Symbol,
    pageProvider: CMakeDocumentationPageProvider,
    anchor: String? = null,
) : DocumentationTarget {

    /**
     * The provider and anchor are stored only inside this pointer, so the same object serves both
     * as the pointer and as the source for the properties below.
     */
    private val pointer: CMakeCompletionDocumentationTargetPointer = CMakeCompletionDocumentationTargetPointer(symbol.createPointer(), pageProvider, anchor)

    val pageProvider: CMakeDocumentationPageProvider get() = pointer.pageProvider
    val anchor: String? get() = pointer.anchor

    override fun createPointer(): Pointer<out DocumentationTarget> {
        return pointer
    }

    override fun computePresentation(): TargetPresentation {
        // Symbols that are not completion symbols get an empty presentable text rather than null.
        val presentableText = (symbol as? CMakeCompletionSymbol)?.presentableText ?: ""
        return TargetPresentation.builder(presentableText).presentation()
    }

    override fun computeDocumentation(): DocumentationResult? {
        val kind = when (symbol) {
            is CMakeCommandCompletionSymbol -> DocumentationKind.COMMAND
            is CMakeVariableCompletionSymbol -> DocumentationKind.VARIABLE
            is CMakeModuleCompletionSymbol -> DocumentationKind.MODULE
            else -> null
        }

        // Module pages are named after the find-module, e.g. moduleName "Boost" gives page
        // "FindBoost"; any other symbol type yields null and ends with no documentation.
        val page = when (symbol) {
            is CMakeCommandCompletionSymbol -> symbol.commandName
            is CMakeVariableCompletionSymbol -> symbol.variableName
            is CMakeModuleCompletionSymbol -> "Find" + symbol.moduleName
            else -> null
        } ?: return null

        // kind is null only for the symbol types that already returned above, so this check mainly
        // narrows the type for the call below.
        if (kind == null) return null

        return DocumentationResult.asyncDocumentation {
            // The lookup runs inside the async block rather than on the caller; a missing page
            // gives no documentation and skips the usage count.
            val html = pageProvider.getDocumentationPage(page, kind)
                ?: return@asyncDocumentation null

            if (CMakePsiLog.LOG.isDebugEnabled) {
                CMakePsiLog.LOG.debug("Showing documentation for completion element: page: $page, kind: $kind")
            }

            CMakeDocumentationUsageCollector.SHOWN.log(kind, false)

            // The anchor comes from a clicked '#' link when the link handler rebuilds this target.
            DocumentationResult.documentation(html)
                .anchor(anchor)
        }
    }
}

/*
 * Supplies the completion ML ranker with clangd-specific features for each lookup element.
 * calculateFeatures always emits a categorical "kind" feature, produced by symbolKindFromLookup,
 * which in turn maps the clangd completion item kind to an OCSymbolKind. Only clangd lookup
 * elements also get the clangd score as a float feature.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.completion

import com.intellij.codeInsight.completion.CompletionLocation
import com.intellij.codeInsight.completion.ml.ContextFeatures
import com.intellij.codeInsight.completion.ml.ElementFeatureProvider
import com.intellij.codeInsight.completion.ml.MLFeatureValue
import com.intellij.codeInsight.lookup.LookupElement
import com.jetbrains.cidr.lang.symbols.OCSymbolKind
import org.eclipse.lsp4j.CompletionItemKind

internal class ClangdFeatureProvider : ElementFeatureProvider {
    override fun getName() = "clangd"

    /**
     * Returns a fresh map per element, for example {"kind": UNKNOWN} for a non-clangd element.
     */
    override fun calculateFeatures(element: LookupElement, location: CompletionLocation, contextFeatures: ContextFeatures) =
            mutableMapOf<String, MLFeatureValue>().also { result ->
                result["kind"] = MLFeatureValue.categorical(symbolKindFromLookup(element))
                if (element is ClangdLookupElement) {
                    // The score is widened to Double because the float feature takes a Double, so
                    // a score of 0.5f becomes 0.5.
                    result["clangdScore"] = MLFeatureValue.float(element.score.toDouble())
                }
            }

    // Maps a clangd completion item kind to the closest OCSymbolKind
    private fun symbolKindFromClangdCompletionItem(clangdCompletionItem: CLionCompletionItem) = when(clangdCompletionItem.kind) {
        // Items that carry no kind fall back to UNKNOWN, as do kinds not listed below.
        null -> OCSymbolKind.UNKNOWN

        CompletionItemKind.Text -> OCSymbolKind.MACRO

        CompletionItemKind.Method -> OCSymbolKind.METHOD
        CompletionItemKind.Function -> OCSymbolKind.FUNCTION_DECLARATION
        CompletionItemKind.Constructor -> OCSymbolKind.CPP_CONSTRUCTOR_DECLARATION
        CompletionItemKind.Field -> OCSymbolKind.STRUCT_FIELD
        // The CLion flags decide between local and global, since both arrive with the same
        // Variable kind.
        CompletionItemKind.Variable -> if (CLionCompletionFlags.isLocal(clangdCompletionItem.cLionFlags)) OCSymbolKind.LOCAL_VARIABLE else OCSymbolKind.GLOBAL_VARIABLE
        CompletionItemKind.Class -> OCSymbolKind.STRUCT
        // Interface and Reference both collapse to TYPEDEF, just as Keyword and Snippet both
        // collapse to KEYWORD below.
        CompletionItemKind.Interface -> OCSymbolKind.TYPEDEF
        CompletionItemKind.Reference -> OCSymbolKind.TYPEDEF
        CompletionItemKind.Module -> OCSymbolKind.NAMESPACE
        CompletionItemKind.Property -> OCSymbolKind.PARAMETER
        CompletionItemKind.Value -> OCSymbolKind.ENUM_CONST
        CompletionItemKind.Enum -> OCSymbolKind.ENUM
        CompletionItemKind.Keyword -> OCSymbolKind.KEYWORD
        CompletionItemKind.Snippet -> OCSymbolKind.KEYWORD
        CompletionItemKind.File -> OCSymbolKind.FILE
        CompletionItemKind.Folder -> OCSymbolKind.FOLDER
        CompletionItemKind.TypeParameter -> OCSymbolKind.TEMPLATE_TYPE_PARAMETER
        else -> OCSymbolKind.UNKNOWN
    }

    /**
     * Any element that did not come from clangd is reported as UNKNOWN, so the "kind" feature is
     * present for every element.
     */
    private fun symbolKindFromLookup(element: LookupElement) =
            if (element is ClangdLookupElement)
                symbolKindFromClangdCompletionItem(element.completionItem)
            else
                OCSymbolKind.UNKNOWN
}

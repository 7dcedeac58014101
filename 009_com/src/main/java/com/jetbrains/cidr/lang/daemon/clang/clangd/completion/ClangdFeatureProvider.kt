/*
 * Supplies ML completion-ranking features for lookup elements that carry a clangd or IDEA
 * timestamp in their user data. calculateFeatures reads both timestamps and emits each one that is
 * present as a float feature. It also adds a categorical symbol kind. symbolKindFromLookup works
 * out that kind: it first tries the PSI target of IDEA-marked elements, and otherwise maps the LSP
 * kind of the wrapped clangd completion item.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.completion

import com.intellij.codeInsight.completion.CompletionLocation
import com.intellij.codeInsight.completion.CompletionUtil
import com.intellij.codeInsight.completion.PrioritizedLookupElement
import com.intellij.codeInsight.completion.ml.ContextFeatures
import com.intellij.codeInsight.completion.ml.ElementFeatureProvider
import com.intellij.codeInsight.completion.ml.MLFeatureValue
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.psi.PsiDirectory
import com.jetbrains.cidr.lang.psi.OCFile
import com.jetbrains.cidr.lang.psi.OCSymbolDeclarator
import com.jetbrains.cidr.lang.symbols.OCSymbolKind
import org.eclipse.lsp4j.CompletionItemKind

class ClangdFeatureProvider: ElementFeatureProvider {
  override fun getName() = "clangd"

  override fun calculateFeatures(
    element: LookupElement,
    location: CompletionLocation,
    contextFeatures: ContextFeatures
  ): Map<String, MLFeatureValue> {
    val fromClangd = element.getUserData(ClangdCodeCompletionProvider.CLANGD_TIMESTAMP)
    val fromIdea = element.getUserData(ClangdCodeCompletionProvider.IDEA_TIMESTAMP)
    // An element with neither timestamp gets no features at all, not even a kind.
    if (fromClangd == null && fromIdea == null) {
      return emptyMap()
    }
    val result = mutableMapOf<String, MLFeatureValue>()
    fromClangd?.let { t ->
      result["clangd"] = MLFeatureValue.float(t)
    }
    fromIdea?.let { t ->
      result["idea"] = MLFeatureValue.float(t)
    }
    // The kind is added whenever at least one timestamp exists, and it falls back to UNKNOWN when
    // neither source can classify the element.
    result["kind"] = MLFeatureValue.categorical(symbolKindFromLookup(element, fromClangd, fromIdea))
    return result
  }

  /**
   * Maps an LSP completion kind to the nearest OCSymbolKind. Text becomes a template type
   * parameter or a macro depending on the CLion template-arg flag, and Variable becomes a local or
   * global variable depending on the local flag. Unlisted kinds give UNKNOWN.
   */
  private fun symbolKindFromClangdCompletionItem(clangdCompletionItem: CLionCompletionItem): OCSymbolKind =
    when (clangdCompletionItem.kind) {
      CompletionItemKind.Text ->
        if (CLionCompletionFlags.isTemplateArg(clangdCompletionItem.cLionFlags)) OCSymbolKind.TEMPLATE_TYPE_PARAMETER
        else OCSymbolKind.MACRO
      CompletionItemKind.Method -> OCSymbolKind.METHOD
      CompletionItemKind.Function -> OCSymbolKind.FUNCTION_DECLARATION
      CompletionItemKind.Constructor -> OCSymbolKind.CPP_CONSTRUCTOR_DECLARATION
      CompletionItemKind.Field -> OCSymbolKind.STRUCT_FIELD
      CompletionItemKind.Variable ->
        if (CLionCompletionFlags.isLocal(clangdCompletionItem.cLionFlags)) OCSymbolKind.LOCAL_VARIABLE
        else OCSymbolKind.GLOBAL_VARIABLE
      CompletionItemKind.Class -> OCSymbolKind.STRUCT
      // Interface and Reference both count as typedefs, just as Keyword and Snippet both count as
      // keywords below.
      CompletionItemKind.Interface, CompletionItemKind.Reference -> OCSymbolKind.TYPEDEF
      CompletionItemKind.Module -> OCSymbolKind.NAMESPACE
      CompletionItemKind.Property -> OCSymbolKind.PARAMETER
      CompletionItemKind.Value -> OCSymbolKind.ENUM_CONST
      CompletionItemKind.Enum -> OCSymbolKind.ENUM
      CompletionItemKind.Keyword, CompletionItemKind.Snippet -> OCSymbolKind.KEYWORD
      CompletionItemKind.File -> OCSymbolKind.FILE
      CompletionItemKind.Folder -> OCSymbolKind.FOLDER
      else -> OCSymbolKind.UNKNOWN
    }

  /**
   * Tries the IDEA source first, then clangd. Suppose an element has both timestamps, but its
   * target is not a file or directory and neither it nor its parent is a declarator. That element
   * falls through and is classified from its clangd item instead.
   */
  private fun symbolKindFromLookup(element: LookupElement, fromClangd: Int?, fromIdea: Int?): OCSymbolKind {
    if (fromIdea != null) {
      // An IDEA element with no target element is treated as a keyword.
      val target = CompletionUtil.getTargetElement(element) ?: return OCSymbolKind.KEYWORD
      if (target is OCFile) {
        return OCSymbolKind.FILE
      } else if (target is PsiDirectory) {
        return OCSymbolKind.FOLDER
      } else {
        // A declarator is looked for only in the target itself or, failing that, its direct
        // parent; deeper ancestors are not searched.
        val declarator = if (target is OCSymbolDeclarator) {
          target
        } else {
          target.parent
        } as? OCSymbolDeclarator
        if (declarator != null) {
          return declarator.getSymbol()!!.getKind()
        }
      }
    }
    if (fromClangd != null) {
      // Only one shape is recognised: a PrioritizedLookupElement wrapping a LookupElementBuilder
      // whose object is a CLionCompletionItem. Any other wrapping yields UNKNOWN.
      if (element is PrioritizedLookupElement<*>) {
        val delegate = element.delegate
        if (delegate is LookupElementBuilder) {
          val o = delegate.`object`
          if (o is CLionCompletionItem) {
            return symbolKindFromClangdCompletionItem(o)
          }
        }
      }
    }
    return OCSymbolKind.UNKNOWN
  }
}

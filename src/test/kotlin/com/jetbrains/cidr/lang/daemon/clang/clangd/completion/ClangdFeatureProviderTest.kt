/*
 * Checks the completion-ranking features computed for lookup elements. An element carrying a
 * clangd completion item gives a symbol kind derived from the item's kind and flags, plus the
 * item's score. Any other element gives only an unknown kind.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.completion

import com.intellij.codeInsight.completion.CompletionLocation
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.ml.ContextFeatures
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.jetbrains.cidr.lang.symbols.OCSymbolKind
import org.eclipse.lsp4j.CompletionItemKind
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ClangdFeatureProviderTest {
  private val location = CompletionLocation(CompletionParameters())
  private val context = object : ContextFeatures {}

  /**
   * Wraps a lookup for count in a clangd item with the given kind and flags and a score of 0.75,
   * then unwraps each feature to its plain value for comparison.
   */
  private fun features(kind: CompletionItemKind, flags: Int) =
    ClangdFeatureProvider().calculateFeatures(ClangdLookupElement.withCompletionItem(LookupElementBuilder.create("count"), CLionCompletionItem().apply {
      this.kind = kind
      cLionFlags = flags
      score = 0.75f
    }), location, context).mapValues { it.value.value }

  @Test
  fun `clangd items give their symbol kind and score, other items an unknown kind`() {
    // For the same item kind, the LOCAL flag separates a local variable from a global one; 0.75f
    // reads back as exactly 0.75.
    assertEquals(mapOf("kind" to OCSymbolKind.LOCAL_VARIABLE, "clangdScore" to 0.75), features(CompletionItemKind.Variable, CLionCompletionFlags.LOCAL))
    assertEquals(OCSymbolKind.GLOBAL_VARIABLE, features(CompletionItemKind.Variable, 0)["kind"])
    assertEquals(OCSymbolKind.TEMPLATE_TYPE_PARAMETER, features(CompletionItemKind.TypeParameter, 0)["kind"])
    assertEquals(mapOf("kind" to OCSymbolKind.UNKNOWN),
                 ClangdFeatureProvider().calculateFeatures(LookupElementBuilder.create("int"), location, context).mapValues { it.value.value })
  }
}

/*
 * Collects parsed data-flow values keyed by use-site text range, then folds each range's values
 * into one aggregated value.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.valueProvider

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangUrlConverter

class OCDFAValuesAggregator(private val file: PsiFile) {
    /**
     * this is map [use site text range] -> set of parsed possible values (null where a value could not be parsed)
     */
    private val values : MutableMap<TextRange, MutableSet<OCDFAValue?>> = mutableMapOf()

    fun add(declaration: PsiElement, useSite: PsiElement, value: String, urlConverter: ClangUrlConverter) {
        val key = useSite.textRange
        // Null is stored as a marker that some value reported for this range could not be parsed.
        this.values.getOrPut(key) { mutableSetOf() }.add(OCDFAValue.parseOrNull(declaration, value, file, urlConverter))
    }

    /**
     * Ranges with no values are never present, because add always inserts a value.
     */
    fun build(): Map<TextRange, OCDFAAggregationValue> {
        val result = mutableMapOf<TextRange, OCDFAAggregationValue>()
        values.forEach {
            // One unparsable value drops the whole range from the result instead of aggregating
            // the rest, so the non-null assertion below cannot fail.
            if (it.value.any { any -> any == null }) {
                return@forEach
            }
            result[it.key] = it.value.map { any -> any!! }.aggregate()
        }
        return result
    }
}

/*
 * Declares the sealed family of values the data-flow analysis reports, and parses raw value text
 * into the first kind that accepts it.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive.valueProvider

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangUrlConverter
import org.jetbrains.annotations.NonNls

sealed interface OCDFAValue {
    val representation: @NonNls String

    companion object {
        /**
         * Tries each parser in a fixed order and returns the first non-null result, so earlier
         * kinds win when text fits several. The PSI lookup is the fallback, and its null means no
         * kind matched.
         */
        fun parseOrNull(declaration: PsiElement, value: String, file: PsiFile, urlConverter: ClangUrlConverter): OCDFAValue? {
            OCDFANullptr.parseOrNull(declaration, value)?.let { return it }
            OCDFAEmptyStrValue.parseOrNull(value)?.let { return it }
            OCDFAUnknownValue.parseOrNull(value)?.let { return it }
            OCDFAEnumValue.parseOrNull(declaration, value, file)?.let { return it }
            OCDFANumberValue.parseOrNull(declaration, value)?.let { return it }

            return OCDFAPSIValue.parseOrNull(value, file, urlConverter)
        }
    }
}

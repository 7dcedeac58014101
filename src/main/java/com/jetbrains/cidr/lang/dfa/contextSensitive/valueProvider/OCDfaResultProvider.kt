package com.jetbrains.cidr.lang.dfa.contextSensitive.valueProvider

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile

/**
 * Keeps the values the DFA computed for the use sites of a file, for the quick documentation.
 */
interface OCDfaResultProvider {
  fun storeValues(values: Map<TextRange, OCDFAAggregationValue>, file: PsiFile)

  fun loadValues(range: TextRange, file: PsiFile): OCDFAAggregationValue?
}

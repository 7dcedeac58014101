package com.jetbrains.cidr.lang.dfa.contextSensitive

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile

/**
 * Keeps the points-to values the context-sensitive analysis found for the ranges of a file.
 */
interface OCVarPointsToValProvider {
  fun storeValue(values: Map<TextRange, Set<String>>, file: PsiFile)

  fun loadValues(range: TextRange, file: PsiFile): Set<String>?
}

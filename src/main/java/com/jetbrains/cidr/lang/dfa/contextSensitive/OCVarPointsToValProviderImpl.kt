/*
 * Keeps a per-file map from text ranges to string sets as PsiFile user data; storing replaces the
 * whole map.
 */
package com.jetbrains.cidr.lang.dfa.contextSensitive

import com.intellij.openapi.util.Key
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile

class OCVarPointsToValProviderImpl : OCVarPointsToValProvider {
  /**
   * The key is created per provider instance, so stored values are visible only through the same
   * instance.
   */
  private val POINTS_TO_INFO: Key<Map<TextRange, Set<String>>> = Key.create("POINTS_TO_INFO")

  override fun storeValue(values: Map<TextRange, Set<String>>, file: PsiFile) {
    file.putUserData(POINTS_TO_INFO, values)
  }

  override fun loadValues(range: TextRange, file: PsiFile): Set<String>? {
    val userData = file.getUserData(POINTS_TO_INFO)
    // Null when nothing is stored or no exactly equal range is present.
    return userData?.get(range)
  }
}

/*
 * Supplies a CatBoost completion-ranking model, built from the "cpp_features" and "cpp_model"
 * names, for Objective-C completion, off unless enabled.
 */
package com.jetbrains.cidr.completion.ml

import com.intellij.internal.ml.catboost.CatBoostJarCompletionModelProvider
import com.intellij.internal.ml.completion.DecoratingItemsPolicy
import com.intellij.lang.Language
import com.jetbrains.cidr.lang.CidrLangBundle

class OCMLRankingProvider : CatBoostJarCompletionModelProvider(
  CidrLangBundle.message("c.cpp"), "cpp_features", "cpp_model") {
  /**
   * Compares the language id ignoring case, so only "ObjectiveC" gets this model.
   */
  override fun isLanguageSupported(language: Language) = language.id.equals("ObjectiveC", ignoreCase = true)
  override fun isEnabledByDefault() = false
  /**
   * Decides which items to decorate from two thresholds together: an absolute one of 6.0 and a
   * relative one of 2.0.
   */
  override fun getDecoratingPolicy(): DecoratingItemsPolicy =
    DecoratingItemsPolicy.Composite(arrayOf(
      DecoratingItemsPolicy.ByAbsoluteThreshold(6.0),
      DecoratingItemsPolicy.ByRelativeThreshold(2.0)))
}

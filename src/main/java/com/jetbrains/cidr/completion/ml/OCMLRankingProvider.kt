/*
 * Supplies a CatBoost completion-ranking model, named by "cpp_features" and "cpp_model", for the
 * Objective-C language; it is off by default and decorates items through a composite of absolute
 * (6.0) and relative (2.0) thresholds.
 */
package com.jetbrains.cidr.completion.ml

import com.intellij.internal.ml.catboost.CatBoostJarCompletionModelProvider
import com.intellij.internal.ml.completion.DecoratingItemsPolicy
import com.intellij.lang.Language
import com.jetbrains.cidr.lang.CidrLangBundle

class OCMLRankingProvider : CatBoostJarCompletionModelProvider(
  CidrLangBundle.message("c.cpp"),
  "cpp_features",
  "cpp_model"
) {
  /**
   * The comparison ignores case, so an id of "objectivec" also matches.
   */
  override fun isLanguageSupported(language: Language): Boolean = language.id.compareTo("ObjectiveC", true) == 0

  /**
   * The ranking stays inactive until it is switched on.
   */
  override fun isEnabledByDefault(): Boolean = false

  // A new policy instance is built on every call
  override fun getDecoratingPolicy(): DecoratingItemsPolicy = DecoratingItemsPolicy.Composite(
    DecoratingItemsPolicy.ByAbsoluteThreshold(6.0),
    DecoratingItemsPolicy.ByRelativeThreshold(2.0)
  )
}

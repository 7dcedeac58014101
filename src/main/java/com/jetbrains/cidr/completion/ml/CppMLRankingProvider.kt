/*
 * Supplies a CatBoost completion-ranking model for C/C++, matched only to the configured language
 * and off by default.
 */
package com.jetbrains.cidr.completion.ml

import com.intellij.internal.ml.catboost.CatBoostJarCompletionModelProvider
import com.intellij.internal.ml.completion.DecoratingItemsPolicy
import com.intellij.lang.Language
import com.jetbrains.cidr.lang.CidrLangBundle
import com.jetbrains.cidr.lang.LanguageUtils

class CppMLRankingProvider : CatBoostJarCompletionModelProvider( CidrLangBundle.message("c.cpp"), "cpp_features", "cpp_model") {
  override fun isLanguageSupported(language: Language): Boolean {
    // Compares against the one language LanguageUtils reports, so every other language gets no
    // model.
    return LanguageUtils.getInstance().configLanguage == language
  }

  override fun isEnabledByDefault(): Boolean {
    return false
  }

  override fun getDecoratingPolicy(): DecoratingItemsPolicy {
    // Combines an absolute threshold of 6.0 with a relative threshold of 2.0 to decide which items
    // get decorated.
    return DecoratingItemsPolicy.Composite(
      DecoratingItemsPolicy.ByAbsoluteThreshold(6.0),
      DecoratingItemsPolicy.ByRelativeThreshold(2.0)
    )
  }
}

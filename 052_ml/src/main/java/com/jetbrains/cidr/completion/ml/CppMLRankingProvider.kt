/*
 * Supplies a CatBoost completion-ranking model for C/C++ from the "cpp_features" and "cpp_model"
 * resources, applied only to the configured language and disabled by default.
 */
package com.jetbrains.cidr.completion.ml

import com.intellij.internal.ml.catboost.CatBoostJarCompletionModelProvider
import com.intellij.internal.ml.completion.DecoratingItemsPolicy
import com.intellij.lang.Language
import com.jetbrains.cidr.lang.CidrLangBundle
import com.jetbrains.cidr.lang.OCLanguageUtilsBase

internal class CppMLRankingProvider : CatBoostJarCompletionModelProvider(
  CidrLangBundle.message("c.cpp"),
  "cpp_features",
  "cpp_model",
) {
  /**
   * Matches by equality, so dialects unequal to the configured language get no ranking.
   */
  override fun isLanguageSupported(language: Language) = OCLanguageUtilsBase.getConfigLanguage() == language

  override fun isEnabledByDefault() = false

  /**
   * Joins an absolute threshold of 6.0 and a relative threshold of 2.0 into one policy.
   */
  override fun getDecoratingPolicy(): DecoratingItemsPolicy = DecoratingItemsPolicy.Composite(
    DecoratingItemsPolicy.ByAbsoluteThreshold(6.0),
    DecoratingItemsPolicy.ByRelativeThreshold(2.0)
  )
}

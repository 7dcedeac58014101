// Stand-in for the host platform's InlayParameterHintsProvider: computes parameter name hints of a language.
package com.intellij.codeInsight.hints

import com.intellij.psi.PsiElement

interface InlayParameterHintsProvider {
  fun getParameterHints(element: PsiElement): List<InlayInfo> = emptyList()

  fun getHintInfo(element: PsiElement): HintInfo? = null

  fun getDefaultBlackList(): Set<String>

  fun canShowHintsWhenDisabled(): Boolean = false

  fun getSupportedOptions(): List<Option> = emptyList()

  fun getBlacklistExplanationHTML(): String = ""
}

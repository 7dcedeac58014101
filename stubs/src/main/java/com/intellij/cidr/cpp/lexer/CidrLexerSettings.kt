// Stand-in for the C-family lexer engine's CidrLexerSettings: the language and dialect switches a lexer runs with.
package com.intellij.cidr.cpp.lexer

import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.OCLanguageStandard

open class CidrLexerSettings(
  open val tokenTypeProvider: CidrTokenTypeProvider,
  open val languageKind: OCLanguageKind,
  open val treatCppAltOpsAsKeywords: Boolean,
  open val allowNullabilityKeywords: Boolean,
  open val allowGccAutoType: Boolean,
  open val allowAvailabilityExpression: Boolean,
  open val allowMsvcExtensions: Boolean,
  open val allowRiderMsvcExtensions: Boolean,
  open val languageLevel: OCLanguageStandard,
) {
  class Builder(private val tokenTypeProvider: CidrTokenTypeProvider, private val languageKind: OCLanguageKind) {
    private var highlighting = false

    fun forHighlighting(): Builder {
      highlighting = true
      return this
    }

    fun build(): CidrLexerSettings = CidrLexerSettings(
      tokenTypeProvider, languageKind, false, false, false, false, false, false,
      if (languageKind.isCpp) OCLanguageStandard.latestCpp() else OCLanguageStandard.latestC())
  }
}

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
      tokenTypeProvider, languageKind, false, nullability, gccAutoType, availability, msvc, false,
      standard ?: if (languageKind.isCpp) OCLanguageStandard.latestCpp() else OCLanguageStandard.latestC())

    private var nullability = false
    private var gccAutoType = false
    private var availability = false
    private var msvc = false
    private var standard: OCLanguageStandard? = null

    fun allowAvailabilityExpression(): Builder { availability = true; return this }

    fun allowGccAutoType(): Builder { gccAutoType = true; return this }

    fun allowMsvcExtensions(): Builder { msvc = true; return this }

    fun allowNullabilityKeywords(): Builder { nullability = true; return this }

    fun setLanguageStandard(standard: OCLanguageStandard): Builder { this.standard = standard; return this }
  }

  companion object {
    @JvmStatic
    fun forLanguage(languageKind: OCLanguageKind): Builder =
      Builder(com.jetbrains.cidr.lang.lexer.OCTokenTypeProvider.INSTANCE, languageKind)
  }
}

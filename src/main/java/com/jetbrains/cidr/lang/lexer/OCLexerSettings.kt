/*
 * Holds lexer options for C-family languages as a concrete CidrLexerSettings. Every constructor
 * argument is forwarded unchanged to the base class. The companion provides builder entry points:
 * forLanguage starts a CidrLexerSettings.Builder with the OC token type provider, and
 * forPreprocessor calls forLanguage with a fixed language kind.
 */
package com.jetbrains.cidr.lang.lexer

import com.intellij.cidr.cpp.lexer.CidrLexerSettings
import com.intellij.cidr.cpp.lexer.CidrTokenTypeProvider
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.OCLanguageStandard

class OCLexerSettings (
  override val tokenTypeProvider: CidrTokenTypeProvider,
  override val languageKind: OCLanguageKind,
  override val treatCppAltOpsAsKeywords: Boolean,
  override val allowNullabilityKeywords: Boolean,
  override val allowGccAutoType: Boolean,
  override val allowAvailabilityExpression: Boolean,
  override val allowMsvcExtensions: Boolean,
  override val allowRiderMsvcExtensions: Boolean,
  override val languageLevel: OCLanguageStandard
) : CidrLexerSettings(tokenTypeProvider, languageKind, treatCppAltOpsAsKeywords, allowNullabilityKeywords, allowGccAutoType,
                      allowAvailabilityExpression, allowMsvcExtensions, allowRiderMsvcExtensions, languageLevel) {

  companion object {
    @JvmStatic
    fun forLanguage(languageKind: OCLanguageKind) = CidrLexerSettings.Builder(OCTokenTypeProvider.INSTANCE, languageKind)

    /**
     * The language kind is fixed to CLanguageKind.OBJ_CPP and does not depend on any file's kind.
     */
    @JvmStatic
    fun forPreprocessor() = forLanguage(CLanguageKind.OBJ_CPP)
  }
}

/*
 * Injects into a literal expression the language that the temporary places registry has assigned
 * to it. The injection covers the contents of the literal's string tokens. One range relative to
 * the literal is built per token, skipping macro-expanded leaves and tokens that fail to parse.
 * All ranges are then registered together as one multi-part injection hosted by the literal.
 */
package com.jetbrains.cidr.lang

import com.intellij.lang.injection.MultiHostInjector
import com.intellij.lang.injection.MultiHostRegistrar
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.Trinity
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiLanguageInjectionHost
import com.jetbrains.cidr.lang.parser.OCTokenTypes
import com.jetbrains.cidr.lang.preprocessor.OCMacroForeignLeafElement
import com.jetbrains.cidr.lang.psi.OCLiteralExpression
import com.jetbrains.cidr.lang.util.OCStringLiteral
import com.jetbrains.cidr.lang.util.OCStringLiteralUtil
import org.intellij.plugins.intelliLang.inject.InjectedLanguage
import org.intellij.plugins.intelliLang.inject.InjectorUtils
import org.intellij.plugins.intelliLang.inject.TemporaryPlacesRegistry

/**
 * Injects the language temporarily assigned to a literal expression into the contents of each of its string tokens.
 */
class OCMultiLiteralTempInjector : MultiHostInjector {
  override fun getLanguagesToInject(registrar: MultiHostRegistrar, literal: PsiElement) {
    if (literal !is OCLiteralExpression) return

    val file = literal.containingFile
    val registry = TemporaryPlacesRegistry.getInstance(literal.project)
    // Literals without a temporarily assigned language get no injection.
    val injectedLanguage = registry.getLanguageFor(literal, file) ?: return
    val language = injectedLanguage.language ?: return

    // Skip macros, they should not be injected into
    val trinities: List<Trinity<PsiLanguageInjectionHost, InjectedLanguage, TextRange>> = literal.node.getChildren(OCTokenTypes.ALL_STRINGS)
      .filter { it !is OCMacroForeignLeafElement }
      .mapNotNull {
        val parsed = OCStringLiteralUtil.parseStringLiteral(it.text)
        // An unparsable token is dropped alone; the other tokens still contribute ranges.
        if (parsed === OCStringLiteral.BAD_LITERAL) return@mapNotNull null
        val content = parsed.contents
        // Compute injection start offset relative to node start offset
        val startOffset = it.text.indexOf(content)
        if (startOffset == -1) return@mapNotNull null
        // The offset is relative to the literal: a token at offset 4 with contents at 1 yields a
        // range starting at 5.
        Trinity.create<PsiLanguageInjectionHost, InjectedLanguage, TextRange>(
          literal,
          injectedLanguage,
          TextRange.from(it.psi.startOffsetInParent + startOffset, content.length))
      }

    // With no usable token, nothing is registered.
    if (trinities.isEmpty()) return

    InjectorUtils.registerInjection(language, trinities, file, registrar)
    InjectorUtils.registerSupport(registry.languageInjectionSupport, false, literal, language)
  }

  /**
   * Matches the type check at the start of getLanguagesToInject.
   */
  override fun elementsToInjectIn(): List<Class<out PsiElement>> = listOf(OCLiteralExpression::class.java)
}

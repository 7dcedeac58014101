package com.jetbrains.cidr.lang.grazie

import com.intellij.grazie.grammar.strategy.BaseGrammarCheckingStrategy
import com.intellij.grazie.grammar.strategy.GrammarCheckingStrategy
import com.intellij.grazie.grammar.strategy.StrategyUtils
import com.intellij.grazie.grammar.strategy.impl.RuleGroup
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiDocCommentBase
import com.intellij.psi.PsiElement
import com.intellij.psi.tree.IElementType
import com.intellij.psi.util.elementType
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.lexer.OCHighlightingLexer
import com.jetbrains.cidr.lang.lexer.OCLexerSettings
import com.jetbrains.cidr.lang.parser.OCTokenTypes
import com.jetbrains.cidr.lang.preprocessor.OCMacroForeignLeafElement
import com.jetbrains.cidr.lang.psi.OCDefineDirective
import com.jetbrains.cidr.lang.psi.OCLiteralExpression
import com.jetbrains.cidr.lang.psi.OCPragma

import java.util.LinkedHashSet

import kotlin.ranges.IntRange

class OCGrammarCheckingStrategy : BaseGrammarCheckingStrategy {
  override fun isMyContextRoot(element: PsiElement): Boolean {
    return element is PsiComment || isPotentialStringContainer(element)
  }

  override fun getContextRootTextDomain(root: PsiElement): GrammarCheckingStrategy.TextDomain {
    if (root is PsiComment) {
      // Doc comments are PsiComment too, so they must be tested before the COMMENTS fallback.
      if (root is PsiDocCommentBase) return GrammarCheckingStrategy.TextDomain.DOCS
      return GrammarCheckingStrategy.TextDomain.COMMENTS
    }
    if (isPotentialStringContainer(root)) return GrammarCheckingStrategy.TextDomain.LITERALS
    return GrammarCheckingStrategy.TextDomain.NON_TEXT
  }

  override fun getIgnoredRuleGroup(root: PsiElement, child: PsiElement): RuleGroup? {
    // String containers skip the LITERALS rule group; comments return null, so no group is ignored
    // for them.
    return if (isPotentialStringContainer(root))
      RuleGroup.LITERALS
    else
      null
  }

  override fun isAbsorb(element: PsiElement): Boolean {
    return element is OCMacroForeignLeafElement || !isMyContextRoot(element) && !OCTokenTypes.ALL_STRINGS.contains(element.elementType)
  }

  override fun getStealthyRanges(root: PsiElement, text: CharSequence): LinkedHashSet<IntRange> {
    if (root is PsiComment) {
      // Leading spaces, tabs, asterisks and slashes are hidden so comment markers never reach the
      // checker.
      return StrategyUtils.indentIndexes(text, setOf(' ', '\t', '*', '/'))
    }
    if (isPotentialStringContainer(root)) {
      // Hide every token except string contents; quotes of non-raw strings are hidden as well
      val result = linkedSetOf<IntRange>()
      // The root text is lexed again as Objective-C++ so that its string tokens and prefixes can
      // be told apart.
      val lexer = OCHighlightingLexer(
        OCLexerSettings.forLanguage(CLanguageKind.OBJ_CPP).forHighlighting().build()
      ).also { it.start(text) }
      var prevIsPrefix = false
      while (lexer.tokenType != null) {
        when (lexer.tokenType) {
          OCTokenTypes.STRING_LITERAL -> {
            val quote = text.subSequence(lexer.tokenStart, lexer.tokenEnd)
            // A token holding only one or two quote characters has no content, so all of it is
            // hidden.
            if (quote == "\"" || quote == "\"\"") {
              result.add(IntRange(lexer.tokenStart, lexer.tokenEnd - 1))
            }
            else {
              // For tokenStart 4 and tokenEnd 9, as with "abc", the inclusive ranges 4..4 and 8..8
              // hide both quotes; after a prefix token nothing is hidden and the flag is cleared.
              if (!prevIsPrefix) {
                result.add(IntRange(lexer.tokenStart, lexer.tokenStart))
                result.add(IntRange(lexer.tokenEnd - 1, lexer.tokenEnd - 1))
              }
              else {
                prevIsPrefix = false
              }
            }
          }
          OCHighlightingLexer.PREFIX_TYPE -> {
            prevIsPrefix = true
            result.add(IntRange(lexer.tokenStart, lexer.tokenEnd - 1))
          }
          else -> {
            prevIsPrefix = false
            result.add(IntRange(lexer.tokenStart, lexer.tokenEnd - 1))
          }
        }
        lexer.advance()
      }
      return result
    }
    return super.getStealthyRanges(root, text)
  }

  override fun getRootsChain(root: PsiElement): List<PsiElement> {
    if (isSingleLineCommentType(root.elementType)) {
      val thisRootLocale = getContextRootTextDomain(root)
      return StrategyUtils.getNotSoDistantSimilarSiblings(this, root) {
        // Type and domain must both match, so a line comment never joins a neighbour of another
        // kind.
        it != null && isSingleLineCommentType(it.elementType) && thisRootLocale == getContextRootTextDomain(it)
      }.toList()
    }

    return super.getRootsChain(root)
  }

  private fun isSingleLineCommentType(type: IElementType?) = type == OCTokenTypes.EOL_COMMENT

  private fun isPotentialStringContainer(element: PsiElement): Boolean {
    return element is OCLiteralExpression && element.isStringLiteral || element is OCDefineDirective || element is OCPragma
  }
}

package com.jetbrains.cidr.lang.grazie

import com.intellij.grazie.text.TextContent
import com.intellij.grazie.text.TextContent.TextDomain
import com.intellij.grazie.text.TextContentBuilder
import com.intellij.grazie.text.TextExtractor
import com.intellij.grazie.utils.getNotSoDistantSimilarSiblings
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiDocCommentBase
import com.intellij.psi.PsiElement
import com.intellij.psi.util.elementType
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.lexer.OCHighlightingLexer
import com.jetbrains.cidr.lang.lexer.OCLexerSettings
import com.jetbrains.cidr.lang.parser.OCTokenTypes
import com.jetbrains.cidr.lang.psi.OCDefineDirective
import com.jetbrains.cidr.lang.psi.OCLiteralExpression
import com.jetbrains.cidr.lang.psi.OCPragma

class OCTextExtractor : TextExtractor() {
  /**
   * A single builder is shared by all comments; it strips spaces, tabs, asterisks and slashes used
   * as indentation, so comment markers never reach the checker.
   */
  private val commentBuilder = TextContentBuilder.FromPsi.removingIndents(" \t*/")

  override fun buildTextContent(root: PsiElement, allowedDomains: Set<TextDomain>): TextContent? {
    if (root is PsiComment) {
      val domain = getCommentDomain(root)
      if (domain !in allowedDomains) {
        return null
      }
      // Comments inside non-compiled conditional branches give nothing, even when their domain is
      // allowed.
      if (root.elementType === OCTokenTypes.CONDITIONALLY_NON_COMPILED_COMMENT) return null
      // Block and doc comments are built on their own; only line comments go on to be joined.
      if (root.elementType !== OCTokenTypes.EOL_COMMENT) return commentBuilder.build(root, domain)

      // Consecutive line comments of the same domain become one content, so a sentence spread over
      // several lines is checked as a whole.
      val siblings =
        root.getNotSoDistantSimilarSiblings { it.elementType === OCTokenTypes.EOL_COMMENT && getCommentDomain(it) === domain }
      val contents = siblings.mapNotNull { commentBuilder.build(it, domain) }
      return TextContent.joinWithWhitespace(contents)
    }
    // Comments never reach this point because they returned above; the literals domain must also
    // be allowed.
    if (isPotentialStringContainer(root) && TextDomain.LITERALS in allowedDomains) {
      var result = TextContent.psiFragment(TextDomain.LITERALS, root)
      val text = result.toString()
      // Objective-C++ lexer settings are used for every container, whatever the file's own
      // dialect.
      val lexer = OCHighlightingLexer(
        OCLexerSettings
          .forLanguage(CLanguageKind.OBJ_CPP)
          .forHighlighting()
          .build()
      )
      lexer.start(text)
      // Quotes of ordinary string literals are excluded; every other token is marked unknown.
      // The offset tracks how much text has already been cut out before the current token.
      var hasRawPrefix = false
      var offset = 0
      while (lexer.tokenType != null) {
        when (lexer.tokenType) {
          OCTokenTypes.STRING_LITERAL -> {
            val slice = text.subSequence(lexer.tokenStart, lexer.tokenEnd)
            // A token made only of one or two quote characters is excluded whole, and the offset
            // grows by its full length because excluded text disappears.
            if (slice == "\"" || slice == "\"\"") {
              result = result.excludeRange(TextRange(lexer.tokenStart, lexer.tokenEnd).shiftLeft(offset))
              offset += lexer.tokenEnd - lexer.tokenStart
            } else if (!hasRawPrefix && lexer.tokenEnd - lexer.tokenStart >= 2) {
              result = result.excludeRange(TextRange.from(lexer.tokenEnd - 1, 1).shiftLeft(offset))
              result = result.excludeRange(TextRange.from(lexer.tokenStart, 1).shiftLeft(offset))
              offset += 2
            } else {
              // A literal that directly follows a prefix token, or one shorter than two
              // characters, is kept intact and leaves the offset unchanged.
              hasRawPrefix = false
            }
          }
          // The prefix is marked unknown like other tokens, but it also sets the flag so the next
          // string literal keeps its delimiters.
          OCHighlightingLexer.PREFIX_TYPE -> {
            hasRawPrefix = true
            result = result.markUnknown(TextRange(lexer.tokenStart, lexer.tokenEnd).shiftLeft(offset))
            offset += lexer.tokenEnd - lexer.tokenStart - 1
          }
          else -> {
            hasRawPrefix = false
            // Each marked range collapses to one unknown character in the result text, so later
            // token positions shift left by its length less that character.
            result = result.markUnknown(TextRange(lexer.tokenStart, lexer.tokenEnd).shiftLeft(offset))
            offset += lexer.tokenEnd - lexer.tokenStart - 1
          }
        }
        lexer.advance()
      }
      return result
    }
    return null
  }

  private fun isPotentialStringContainer(psi: PsiElement): Boolean =
    psi is OCLiteralExpression && psi.isStringLiteral ||
    psi is OCDefineDirective ||
    psi is OCPragma

  /**
   * Doc comment elements map to documentation, and every other comment counts as an ordinary
   * comment.
   */
  private fun getCommentDomain(commentDomain: PsiElement): TextDomain =
    if (commentDomain is PsiDocCommentBase)
      TextDomain.DOCUMENTATION
    else
      TextDomain.COMMENTS
}

/*
 * Highlights matching angle brackets by asking the Clang language service for the pair.
 * isAvailable and matchBrace both use findPositionWithAngle to find an angle bracket next to the
 * caret, skipping whitespace. matchBrace sends that position to the service and turns the 1-based
 * line/character range it returns into two one-character TextRanges.
 */
package com.jetbrains.cidr.lang.highlighting

import com.intellij.codeInsight.highlighting.HeavyBraceHighlighter
import com.intellij.openapi.util.Pair
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangdBridge

class ClangAngleBracketsMatcher : HeavyBraceHighlighter() {
  private fun isAngle(c: Char): Boolean = c == '<' || c == '>'

  /**
   * Looks left of startOffset past whitespace first and returns the position just after an angle
   * found there; otherwise looks right past whitespace and returns the angle's own index, or -1.
   * E.g. in "a< b" with offset 3, index 2 is skipped and '<' at 1 gives 2.
   */
  private fun findPositionWithAngle(chars: CharSequence, startOffset: Int): Int {
    var startOffset = startOffset
    startOffset--
    while (startOffset >= 0 && chars[startOffset].isWhitespace()) startOffset--
    if (startOffset >= 0 && isAngle(chars[startOffset])) return startOffset + 1
    startOffset++

    val length: Int = chars.length
    while (startOffset < length && chars[startOffset].isWhitespace()) startOffset++
    if (startOffset < length && isAngle(chars[startOffset])) return startOffset
    return -1
  }

  override fun isAvailable(file: PsiFile, offset: Int): Boolean {
    if (!file.isValid) return false
    if (!ClangdBridge.isSupported(file.project, file.virtualFile)) return false

    val document = PsiDocumentManager.getInstance(file.project).getDocument(file) ?: return false
    val chars = document.charsSequence

    return findPositionWithAngle(chars, offset) >= 0
  }

  override fun matchBrace(file: PsiFile, offset: Int): Pair<TextRange, TextRange>? {
    val document = PsiDocumentManager.getInstance(file.project).getDocument(file) ?: return null
    val service = ClangLanguageServiceProvider.getIfStarted(file.project)
    var result: Pair<TextRange, TextRange>? = null
    val chars = document.charsSequence
    val angleOffset = findPositionWithAngle(chars, offset)
    if (angleOffset < 0) return null
    service.matchAngleBracket(file.virtualFile, angleOffset) { clangResult ->
      val matchResult = clangResult.waitForResult() as ClangBracketMatchResult?
      val range = matchResult?.range ?: return@matchAngleBracket
      // A match ending past the last line is ignored, and result stays null.
      if (document.lineCount < range.end.line) return@matchAngleBracket
      // Lines and characters in the match result are 1-based
      var lAngleOffset = document.getLineStartOffset(range.start.line - 1) + range.start.character - 1
      var rAngleOffset = document.getLineStartOffset(range.end.line - 1) + range.end.character - 1
      result = Pair(TextRange(lAngleOffset, lAngleOffset + 1), TextRange(rAngleOffset, rAngleOffset + 1))
    }
    return result
  }
}

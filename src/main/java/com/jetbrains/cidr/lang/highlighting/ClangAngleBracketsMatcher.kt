/*
 * Brace matching for angle brackets, which asks the clangd-based language service to pair a
 * bracket found near the caret. Both isAvailable and matchBrace locate the bracket with
 * findPositionWithAngle. matchBrace then converts the 1-based range the service reports into two
 * one-character document ranges.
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
  private fun isAngle(c: Char) = c == '<' || c == '>'

  // Finds an angle bracket next to the offset, skipping whitespace on either side
  private fun findPositionWithAngle(chars: CharSequence, startOffset: Int): Int {
    var currentPos = startOffset - 1
    while (currentPos >= 0 && chars[currentPos].isWhitespace()) {
      --currentPos
    }
    if (currentPos >= 0 && isAngle(chars[currentPos])) {
      // A bracket before the offset yields the position just past it; in "a< b" with startOffset
      // 3, the space is skipped to index 1 and 2 is returned.
      return currentPos + 1
    }
    // The left side wins; the right side is scanned only when no bracket precedes the offset.
    currentPos = startOffset
    val length = chars.length
    while (currentPos < length && chars[currentPos].isWhitespace()) {
      ++currentPos
    }

    if (currentPos < length && isAngle(chars[currentPos])) {
      return currentPos
    }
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

    val angleOffset = findPositionWithAngle(document.charsSequence, offset)
    if (angleOffset < 0) {
      return null
    }

    var result: Pair<TextRange, TextRange>? = null

    service.matchAngleBracket(file.virtualFile, angleOffset) {
      val res = it.waitForResult() ?: return@matchAngleBracket
      val rng = res.range ?: return@matchAngleBracket

      // Skips ranges ending beyond the document's last line, which would make getLineStartOffset
      // fail.
      if (document.lineCount < rng.end.line) {
        return@matchAngleBracket
      }

      // lines and characters of the reported range are counted from 1
      val lAngleOffset = document.getLineStartOffset(rng.start.line - 1) + rng.start.character - 1
      val rAngleOffset = document.getLineStartOffset(rng.end.line - 1) + rng.end.character - 1

      result = Pair(
        TextRange(lAngleOffset, lAngleOffset + 1),
        TextRange(rAngleOffset, rAngleOffset + 1)
      )
    }

    return result
  }
}

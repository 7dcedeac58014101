// Stand-in for the host grammar checker's StrategyUtils: helpers of grammar checking strategies.
package com.intellij.grazie.grammar.strategy

import com.intellij.grazie.utils.getNotSoDistantSimilarSiblings
import com.intellij.psi.PsiElement

object StrategyUtils {
  /** The ranges of the given indent characters at the start of each line of the text. */
  @JvmStatic
  fun indentIndexes(text: CharSequence, indentChars: Set<Char>): LinkedHashSet<IntRange> {
    val result = LinkedHashSet<IntRange>()
    var lineStart = 0
    while (lineStart <= text.length) {
      var i = lineStart
      while (i < text.length && text[i] in indentChars) i++
      if (i > lineStart) result.add(IntRange(lineStart, i - 1))
      val lineEnd = text.indexOf('\n', i)
      if (lineEnd < 0) break
      lineStart = lineEnd + 1
    }
    return result
  }

  @JvmStatic
  fun getNotSoDistantSimilarSiblings(strategy: GrammarCheckingStrategy, element: PsiElement, checkSibling: (PsiElement?) -> Boolean): List<PsiElement> =
    element.getNotSoDistantSimilarSiblings { checkSibling(it) }
}

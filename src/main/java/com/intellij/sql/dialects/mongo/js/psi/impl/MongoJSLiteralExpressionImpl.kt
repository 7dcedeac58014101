/*
 * Makes a Mongo JS literal an injection host, which is valid only when isRegExpLiteral accepts it.
 * Its escaper decodes each escaped slash to a plain slash. It maps decoded offsets back into the
 * host by adding one per escape passed.
 */
package com.intellij.sql.dialects.mongo.js.psi.impl

import com.intellij.openapi.util.TextRange
import com.intellij.psi.LiteralTextEscaper
import com.intellij.psi.PsiLanguageInjectionHost
import com.intellij.psi.impl.source.tree.LeafElement
import com.intellij.psi.tree.IElementType
import com.intellij.sql.dialects.mongo.js.isRegExpLiteral
import com.intellij.sql.dialects.mongo.js.psi.MongoJSLiteralExpression
import kotlin.text.Regex

class MongoJSLiteralExpressionImpl(type: IElementType) : MongoJSCompositePsiElement(type), MongoJSLiteralExpression {
  /**
   * Rewrites only the first child leaf. If that child is not a leaf nothing changes, and this
   * element is returned either way.
   */
  override fun updateText(text: String): PsiLanguageInjectionHost =
    apply {
      (node.firstChildNode as? LeafElement ?: return@apply).replaceWithText(text)
    }

  override fun createLiteralTextEscaper(): LiteralTextEscaper<MongoJSLiteralExpressionImpl> =
    object : LiteralTextEscaper<MongoJSLiteralExpressionImpl>(this) {
      override fun decode(rangeInsideHost: TextRange, outChars: StringBuilder): Boolean {
        val escapedRegex = rangeInsideHost.substring(myHost.text)
        outChars.append(escapedRegex.replace(Regex("""\\/"""), "/"))
        return true
      }

      override fun getOffsetInHost(offsetInDecoded: Int, rangeInsideHost: TextRange): Int {
        // Example: with a range starting at 1 over host text a\/b, decoded offset 2 starts as 3.
        // The escape at index 1 is before 2, so the result is 4, which points at b.
        var offset = maxOf(offsetInDecoded + rangeInsideHost.startOffset, rangeInsideHost.startOffset).coerceAtMost(rangeInsideHost.endOffset)
        val text = rangeInsideHost.substring(myHost.text)
        var i = text.indexOf("\\/")
        val len = text.length

        // every escaped slash before the offset takes one more char in the host
        while (i < len && i < offset - rangeInsideHost.startOffset && i >= 0) {
          offset++
          i = text.indexOf("\\/", i + 1)
        }

        return offset
      }

      override fun isOneLine(): Boolean = true
    }

  override fun isValidHost(): Boolean = isRegExpLiteral(this)
}

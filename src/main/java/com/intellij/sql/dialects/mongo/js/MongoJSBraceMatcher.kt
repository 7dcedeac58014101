/*
 * Tells the editor which MongoJS token pairs are matching braces: parentheses, braces and
 * brackets. Paired braces may be inserted before any token type, and the construct start is
 * reported as the brace itself.
 */
package com.intellij.sql.dialects.mongo.js

import com.intellij.lang.BracePair
import com.intellij.lang.PairedBraceMatcher
import com.intellij.psi.PsiFile
import com.intellij.psi.tree.IElementType
import com.intellij.sql.dialects.mongo.js.JSElementTypes.LBRACE
import com.intellij.sql.dialects.mongo.js.JSElementTypes.LBRACKET
import com.intellij.sql.dialects.mongo.js.JSElementTypes.LPAR
import com.intellij.sql.dialects.mongo.js.JSElementTypes.RBRACE
import com.intellij.sql.dialects.mongo.js.JSElementTypes.RBRACKET
import com.intellij.sql.dialects.mongo.js.JSElementTypes.RPAR

private object MongoJSBraceMatcher : PairedBraceMatcher {
  /**
   * The third BracePair argument marks a pair as structural, and only the LBRACE/RBRACE pair sets
   * it to true here.
   */
  private val pairs = arrayOf(
    BracePair(LPAR, RPAR, false),
    BracePair(LBRACE, RBRACE, true),
    BracePair(LBRACKET, RBRACKET, false)
  )

  override fun getPairs() = pairs

  /**
   * This returns true for every token type, so the following token never stops the editor from
   * pairing a brace.
   */
  override fun isPairedBracesAllowedBeforeType(lbraceType: IElementType, contextType: IElementType?) = true

  /**
   * Reports the opening brace offset as the construct start.
   */
  override fun getCodeConstructStart(file: PsiFile, openingBraceOffset: Int) = openingBraceOffset
}

// Stand-in for the C-family language engine's OCTokenTypeProvider: the token types of the C-family lexers.
package com.jetbrains.cidr.lang.lexer

import com.intellij.cidr.cpp.lexer.CidrTokenTypeProvider
import com.intellij.psi.tree.IElementType
import com.intellij.psi.tree.TokenSet

class OCTokenTypeProvider private constructor() : CidrTokenTypeProvider {
  @JvmField val IDENTIFIER: IElementType = IElementType("IDENTIFIER")
  @JvmField val SEMICOLON: IElementType = IElementType("SEMICOLON")
  @JvmField val COLON: IElementType = IElementType("COLON")
  @JvmField val DOT: IElementType = IElementType("DOT")
  @JvmField val LBRACE: IElementType = IElementType("LBRACE")
  @JvmField val RBRACE: IElementType = IElementType("RBRACE")
  @JvmField val RETURN_KEYWORD: IElementType = IElementType("return")
  @JvmField val MODULE_KEYWORD: IElementType = IElementType("module")
  @JvmField val EXPORT_MODULE_KEYWORD: IElementType = IElementType("export")
  @JvmField val IMPORT_MODULE_KEYWORD: IElementType = IElementType("import")
  /**
   * This set holds only return and the three module keywords, while the real C++ keyword set also
   * has if, while, class and the rest.
   */
  @JvmField val CPP_KEYWORDS: TokenSet = TokenSet.create(RETURN_KEYWORD, MODULE_KEYWORD, EXPORT_MODULE_KEYWORD, IMPORT_MODULE_KEYWORD)

  companion object {
    @JvmField
    val INSTANCE: OCTokenTypeProvider = OCTokenTypeProvider()
  }
}

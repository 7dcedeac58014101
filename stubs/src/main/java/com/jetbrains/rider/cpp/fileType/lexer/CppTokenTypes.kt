// Stand-in for the host's C++ token types of the backend-driven C++ file type: the tokens a call's argument list is made of.
package com.jetbrains.rider.cpp.fileType.lexer

import com.intellij.psi.tree.IElementType
import com.jetbrains.rider.cpp.fileType.CppLanguage

object CppTokenTypes {
  @JvmField val LPAR = IElementType("LPAR", CppLanguage)
  @JvmField val RPAR = IElementType("RPAR", CppLanguage)
  @JvmField val COMMA = IElementType("COMMA", CppLanguage)
  @JvmField val RBRACE = IElementType("RBRACE", CppLanguage)
}

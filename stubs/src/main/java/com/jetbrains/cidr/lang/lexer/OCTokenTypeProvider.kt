// Stand-in for the C-family language engine's OCTokenTypeProvider: the token types of the C-family lexers.
package com.jetbrains.cidr.lang.lexer

import com.intellij.cidr.cpp.lexer.CidrTokenTypeProvider

class OCTokenTypeProvider private constructor() : CidrTokenTypeProvider {
  companion object {
    @JvmField
    val INSTANCE: OCTokenTypeProvider = OCTokenTypeProvider()
  }
}

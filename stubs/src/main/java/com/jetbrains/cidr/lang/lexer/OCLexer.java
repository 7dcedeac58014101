// Stand-in for the C/C++ language engine's OCLexer of com.jetbrains.cidr.lang.lexer: the C-family lexer for lexer settings; without the engine it yields no tokens.
package com.jetbrains.cidr.lang.lexer;

import com.intellij.cidr.cpp.lexer.CidrLexerSettings;
import org.jetbrains.annotations.NotNull;

public class OCLexer extends com.intellij.cidr.cpp.lexer.OCLexer {
  public OCLexer(@NotNull CidrLexerSettings settings) {
    super(settings);
  }
}

// Stand-in for the C/C++ language engine's OCLexerWithDirectives: the lexer that also reads preprocessor lines; without the engine it yields no tokens.
package com.jetbrains.cidr.lang.lexer;

import com.intellij.cidr.cpp.lexer.CidrLexerSettings;
import com.intellij.lexer.Lexer;
import com.jetbrains.cidr.lang.CLanguageKind;
import org.jetbrains.annotations.NotNull;

public class OCLexerWithDirectives extends OCLexer {
  public OCLexerWithDirectives(@NotNull CidrLexerSettings settings) {
    super(settings);
  }

  /** A lexer for the latest C++ with the default switches. */
  public static @NotNull Lexer createDefault() {
    return new OCLexerWithDirectives(CidrLexerSettings.forLanguage(CLanguageKind.CPP).build());
  }
}

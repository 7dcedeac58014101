// Stand-in for the C/C++ formatter engine's OCFormatterUtil: the token sets the formatter lays out by.
package com.jetbrains.cidr.lang.formatting;

import com.intellij.psi.tree.TokenSet;

import static com.jetbrains.cidr.lang.parser.OCTokenTypes.*;

public final class OCFormatterUtil {
  /** The directive keywords that begin a preprocessor line the formatter keeps apart from the code. */
  public static final TokenSet FORMAT_DIRECTIVES =
    TokenSet.create(INCLUDE_DIRECTIVE, IMPORT_DIRECTIVE, INCLUDE_NEXT_DIRECTIVE, DEFINE_DIRECTIVE, UNDEF_DIRECTIVE, IF_DIRECTIVE,
                    IFDEF_DIRECTIVE, IFNDEF_DIRECTIVE, ELIF_DIRECTIVE, ELSE_DIRECTIVE, ENDIF_DIRECTIVE, PRAGMA_DIRECTIVE, ERROR_DIRECTIVE);

  private OCFormatterUtil() {
  }
}

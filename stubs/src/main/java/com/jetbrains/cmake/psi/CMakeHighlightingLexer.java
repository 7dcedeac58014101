// Stand-in for the CMake language engine's CMakeHighlightingLexer: the lexer the CMake editor colours by: the tokens of
// the CMake lexer, with the control commands as their keywords, the text of bracket arguments as BRACKET_LITERAL and the
// parts of variable references as the variable-reference lexer's tokens.
package com.jetbrains.cmake.psi;

import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Locale;
import java.util.Map;

public class CMakeHighlightingLexer extends CMakeLexer {
  public static final IElementType BRACKET_LITERAL = new CMakeElementType("BRACKET_LITERAL");

  private static final Map<String, IElementType> KEYWORDS = Map.ofEntries(
    Map.entry("if", CMakeTokenTypes.IF), Map.entry("else", CMakeTokenTypes.ELSE), Map.entry("elseif", CMakeTokenTypes.ELSEIF),
    Map.entry("endif", CMakeTokenTypes.ENDIF), Map.entry("while", CMakeTokenTypes.WHILE), Map.entry("endwhile", CMakeTokenTypes.ENDWHILE),
    Map.entry("foreach", CMakeTokenTypes.FOREACH), Map.entry("endforeach", CMakeTokenTypes.ENDFOREACH),
    Map.entry("function", CMakeTokenTypes.FUNCTION), Map.entry("endfunction", CMakeTokenTypes.ENDFUNCTION),
    Map.entry("macro", CMakeTokenTypes.MACRO), Map.entry("endmacro", CMakeTokenTypes.ENDMACRO),
    Map.entry("break", CMakeTokenTypes.BREAK), Map.entry("continue", CMakeTokenTypes.CONTINUE));

  private IElementType myPrevious;
  /** The variable references open at the current token. */
  private int myReferences;

  @Override
  public void start(@NotNull CharSequence buffer, int startOffset, int endOffset, int initialState) {
    myPrevious = null;
    myReferences = 0;
    super.start(buffer, startOffset, endOffset, initialState);
  }

  @Override
  public void advance() {
    IElementType type = super.getTokenType();
    if (type == CMakeTokenTypes.VARIABLE_REFERENCE_START) myReferences++;
    else if (type == CMakeTokenTypes.VARIABLE_REFERENCE_END) myReferences = Math.max(0, myReferences - 1);
    else if (type != CMakeTokenTypes.LITERAL && type != com.intellij.psi.TokenType.BAD_CHARACTER) myReferences = 0;
    myPrevious = type;
    super.advance();
  }

  @Override
  public @Nullable IElementType getTokenType() {
    IElementType type = super.getTokenType();
    if (type == CMakeTokenTypes.ID) return KEYWORDS.getOrDefault(getTokenText().toLowerCase(Locale.ROOT), type);
    if (type == CMakeTokenTypes.VARIABLE_REFERENCE_START) return CMakeVarReferenceLexer.VAR_REFERENCE_START;
    if (type == CMakeTokenTypes.VARIABLE_REFERENCE_END) return CMakeVarReferenceLexer.VAR_REFERENCE_END;
    if (type == CMakeTokenTypes.LITERAL && myPrevious == CMakeTokenTypes.BRACKET_ARG_START) return BRACKET_LITERAL;
    if (type == CMakeTokenTypes.LITERAL && myReferences > 0) return CMakeVarReferenceLexer.VAR_REFERENCE_NAME;
    return type;
  }
}

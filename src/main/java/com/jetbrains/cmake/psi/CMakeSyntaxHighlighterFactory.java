/*
 * Supplies editor colouring for CMake files: the factory hands out a highlighter whose lexer
 * splits the text into tokens and whose static table maps each token type to a default colour key.
 * Besides the parser's token types, the table also covers types defined by the highlighting and
 * variable-reference lexers, so bracket literals and variable references get their own colours.
 * Token types missing from the table get no attributes.
 */
package com.jetbrains.cmake.psi;

import com.intellij.lexer.Lexer;
import com.intellij.openapi.editor.DefaultLanguageHighlighterColors;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import com.intellij.openapi.fileTypes.SyntaxHighlighterBase;
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CMakeSyntaxHighlighterFactory extends SyntaxHighlighterFactory {
  /**
   * Shared by every control keyword below, so changing this one key recolours all of them
   * together.
   */
  public static final TextAttributesKey KEYWORD = DefaultLanguageHighlighterColors.KEYWORD;

  @NotNull
  @Override
  public SyntaxHighlighter getSyntaxHighlighter(@Nullable Project project, @Nullable VirtualFile virtualFile) {
    // Project and file are ignored, and every request builds a new highlighter that reads the same
    // static table.
    return new Highlighter();
  }

  private static class Highlighter extends SyntaxHighlighterBase {
    /**
     * Static and filled once by the initializer below, so all highlighter instances share it and
     * only read it afterwards.
     */
    private static final Map<IElementType, TextAttributesKey> ATTRIBUTES = new HashMap<>();

    @NotNull
    @Override
    public Lexer getHighlightingLexer() {
      // A new lexer instance is created on each call.
      return new CMakeHighlightingLexer();
    }

    @Override
    @NotNull
    public TextAttributesKey[] getTokenHighlights(IElementType tokenType) {
      // An unmapped token type gives null from the map, and pack turns null into an empty array,
      // so the token keeps the default text colour.
      return pack(ATTRIBUTES.get(tokenType));
    }

    static {
      ATTRIBUTES.put(CMakeTokenTypes.LPAR, DefaultLanguageHighlighterColors.PARENTHESES);
      ATTRIBUTES.put(CMakeTokenTypes.RPAR, DefaultLanguageHighlighterColors.PARENTHESES);
      ATTRIBUTES.put(CMakeTokenTypes.COMMENT, DefaultLanguageHighlighterColors.LINE_COMMENT);
      ATTRIBUTES.put(CMakeTokenTypes.SEMI, DefaultLanguageHighlighterColors.SEMICOLON);
      ATTRIBUTES.put(CMakeTokenTypes.LITERAL, DefaultLanguageHighlighterColors.STRING);
      // Bracket literals are a highlighting-lexer type rather than a parser token, yet they are
      // coloured as strings just like plain literals.
      ATTRIBUTES.put(CMakeHighlightingLexer.BRACKET_LITERAL, DefaultLanguageHighlighterColors.STRING);
      ATTRIBUTES.put(CMakeTokenTypes.ID, DefaultLanguageHighlighterColors.IDENTIFIER);

      // Each opening keyword and its matching end form map to the same key, so a block's start and
      // end look alike.
      ATTRIBUTES.put(CMakeTokenTypes.IF, KEYWORD);
      ATTRIBUTES.put(CMakeTokenTypes.ELSE, KEYWORD);
      ATTRIBUTES.put(CMakeTokenTypes.ELSEIF, KEYWORD);
      ATTRIBUTES.put(CMakeTokenTypes.ENDIF, KEYWORD);
      ATTRIBUTES.put(CMakeTokenTypes.WHILE, KEYWORD);
      ATTRIBUTES.put(CMakeTokenTypes.ENDWHILE, KEYWORD);
      ATTRIBUTES.put(CMakeTokenTypes.FOREACH, KEYWORD);
      ATTRIBUTES.put(CMakeTokenTypes.ENDFOREACH, KEYWORD);
      ATTRIBUTES.put(CMakeTokenTypes.FUNCTION, KEYWORD);
      ATTRIBUTES.put(CMakeTokenTypes.ENDFUNCTION, KEYWORD);
      ATTRIBUTES.put(CMakeTokenTypes.MACRO, KEYWORD);
      ATTRIBUTES.put(CMakeTokenTypes.ENDMACRO, KEYWORD);

      // The start and end markers of a bracket argument use the bracket colour, apart from the
      // literal text between them.
      ATTRIBUTES.put(CMakeTokenTypes.BRACKET_ARG_START, DefaultLanguageHighlighterColors.BRACKETS);
      ATTRIBUTES.put(CMakeTokenTypes.BRACKET_ARG_END, DefaultLanguageHighlighterColors.BRACKETS);

      // Reference markers take the valid-escape colour, while the variable name between them keeps
      // the string colour.
      ATTRIBUTES.put(CMakeVarReferenceLexer.VAR_REFERENCE_START, DefaultLanguageHighlighterColors.VALID_STRING_ESCAPE);
      ATTRIBUTES.put(CMakeVarReferenceLexer.VAR_REFERENCE_END, DefaultLanguageHighlighterColors.VALID_STRING_ESCAPE);
      ATTRIBUTES.put(CMakeVarReferenceLexer.VAR_REFERENCE_NAME, DefaultLanguageHighlighterColors.STRING);

      // Characters the lexer cannot match are shown with the invalid-escape colour.
      ATTRIBUTES.put(TokenType.BAD_CHARACTER, DefaultLanguageHighlighterColors.INVALID_STRING_ESCAPE);
    }
  }
}

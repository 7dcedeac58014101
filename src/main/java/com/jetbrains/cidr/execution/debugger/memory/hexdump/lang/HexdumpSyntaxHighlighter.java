/*
 * Maps token types of the hexdump memory-view language to editor colour keys for syntax
 * highlighting. The platform lexes the text with a fresh HexdumpLexer and then asks
 * getTokenHighlights for each token type it gets. A static table, built once when the class loads,
 * supplies the keys, and token types missing from the table get no highlighting.
 */
package com.jetbrains.cidr.execution.debugger.memory.hexdump.lang;

import com.intellij.lexer.Lexer;
import com.intellij.openapi.editor.DefaultLanguageHighlighterColors;
import com.intellij.openapi.editor.HighlighterColors;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.fileTypes.SyntaxHighlighterBase;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.cidr.execution.debugger.memory.hexdump.lang.psi.HexdumpParserTypes;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class HexdumpSyntaxHighlighter extends SyntaxHighlighterBase {

  /**
   * Each key's string is the id that colour schemes store it under, and the second argument is the
   * fallback style used when a scheme does not define that id.
   */
  public static final TextAttributesKey LINE_COMMENT =
    TextAttributesKey.createTextAttributesKey("MEMORY_LINE_COMMENT", DefaultLanguageHighlighterColors.LINE_COMMENT);

  public static final TextAttributesKey BLOCK_COMMENT =
    TextAttributesKey.createTextAttributesKey("MEMORY_BLOCK_COMMENT", DefaultLanguageHighlighterColors.BLOCK_COMMENT);

  public static final TextAttributesKey BAD_CHARACTER =
    TextAttributesKey.createTextAttributesKey("MEMORY_BAD_CHARACTER", HighlighterColors.BAD_CHARACTER);

  public static final TextAttributesKey COMMA =
    TextAttributesKey.createTextAttributesKey("MEMORY_COMMA", DefaultLanguageHighlighterColors.COMMA);

  public static final TextAttributesKey LABEL =
    TextAttributesKey.createTextAttributesKey("MEMORY_LABEL", DefaultLanguageHighlighterColors.FUNCTION_DECLARATION);

  public static final TextAttributesKey DIRECTIVE_NAME =
    TextAttributesKey.createTextAttributesKey("MEMORY_DIRECTIVE_NAME", DefaultLanguageHighlighterColors.KEYWORD);

  public static final TextAttributesKey PREFIX =
    TextAttributesKey.createTextAttributesKey("MEMORY_PREFIX", DefaultLanguageHighlighterColors.METADATA);

  public static final TextAttributesKey NUMBER =
    TextAttributesKey.createTextAttributesKey("MEMORY_NUMBER", DefaultLanguageHighlighterColors.NUMBER);


  /**
   * Filled only by the static initializer below and only read after that; each value is the
   * one-element array that pack returns.
   */
  private static final Map<IElementType, TextAttributesKey[]> ourAttributes = new HashMap<>();

  static {
    ourAttributes.put(HexdumpParserTypes.LINE_COMMENT, pack(LINE_COMMENT));
    ourAttributes.put(HexdumpParserTypes.BLOCK_COMMENT, pack(BLOCK_COMMENT));
    ourAttributes.put(TokenType.BAD_CHARACTER, pack(BAD_CHARACTER));
    ourAttributes.put(HexdumpParserTypes.LABEL, pack(LABEL));
    ourAttributes.put(HexdumpParserTypes.DIRECTIVE_NAME, pack(DIRECTIVE_NAME));
    // Folding placeholders reuse the block-comment key, so folded regions are drawn like block
    // comments.
    ourAttributes.put(HexdumpParserTypes.FOLDING_PLACEHOLDER, pack(BLOCK_COMMENT));
  }

  @NotNull
  @Override
  public Lexer getHighlightingLexer() {
    // A new lexer is built on every call, so highlighting passes share no lexer state.
    return new HexdumpLexer();
  }

  @Override
  public TextAttributesKey @NotNull [] getTokenHighlights(@NotNull IElementType tokenType) {
    // Any token type without an entry gets an empty array, which leaves that token in the default
    // text attributes.
    return ourAttributes.getOrDefault(tokenType, TextAttributesKey.EMPTY_ARRAY);
  }
}

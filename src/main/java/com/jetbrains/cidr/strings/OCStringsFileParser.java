/*
 * Builds the syntax tree for a strings file. The tree has one root node with one LOCALIZED_STRING
 * node for each key = value entry, read in order until the input ends. parse loops over
 * parseSetting, which calls expect to match each token in turn. On a mismatch, expect reports a
 * bundle message and consumes nothing, so parseSetting skips a token itself to keep moving.
 */
package com.jetbrains.cidr.strings;

import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.cidr.StringsBundle;
import com.jetbrains.cidr.lang.parser.OCElementType;
import com.jetbrains.cidr.lang.parser.OCTokenTypes;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

public class OCStringsFileParser implements PsiParser {
  @Override
  @NotNull
  public ASTNode parse(@NotNull final IElementType root,
                       @NotNull final PsiBuilder builder) {
    final PsiBuilder.Marker rootMarker = builder.mark();

    while (!builder.eof()) {
      parseSetting(builder);
    }

    rootMarker.done(root);
    return builder.getTreeBuilt();
  }

  private static void parseSetting(@NotNull final PsiBuilder builder) {
    final PsiBuilder.Marker m = builder.mark();

    // The checks stop at the first mismatch: for "k" "v" the key is consumed, the missing = is
    // reported, and the value is never checked.
    if (!expect(builder, "parsing.error.expected.string.literal.or.identifier", OCTokenTypes.STRING_LITERAL, OCTokenTypes.IDENTIFIER) ||
        !expect(builder, "parsing.error.expected.eq", OCTokenTypes.EQ) ||
        !expect(builder, "parsing.error.expected.string.literal.or.identifier", OCTokenTypes.STRING_LITERAL, OCTokenTypes.IDENTIFIER)) {
      // Skipping one token keeps the loop in parse moving; because expect consumes nothing on
      // failure, a bad first token would otherwise be retried forever.
      builder.advanceLexer();
      m.drop();
      return;
    }

    // A missing semicolon is only reported; the entry still becomes a LOCALIZED_STRING node.
    expect(builder, "parsing.error.expected.semicolon", OCTokenTypes.SEMICOLON);
    m.done(OCStringsFileElementTypes.LOCALIZED_STRING);
  }

  private static boolean expect(@NotNull final PsiBuilder builder,
                                @NotNull @PropertyKey(resourceBundle = "messages.CidrStringsBundle") final String messageKey,
                                final OCElementType... expectedTokenTypes) {
    IElementType tokenType = builder.getTokenType();
    for (OCElementType expectedTokenType : expectedTokenTypes) {
      // Token types are compared by identity, and the first match is consumed.
      if (expectedTokenType == tokenType) {
        builder.advanceLexer();
        return true;
      }
    }

    builder.error(StringsBundle.message(messageKey));
    return false;
  }
}

package com.jetbrains.cmake.psi;

import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

import org.jetbrains.annotations.NotNull;

/**
 * Parses the command invocations of a CMake file: a command is its name, then its arguments in
 * parentheses, each argument quoted, bracketed or unquoted around one literal, whose variable names
 * stand in variable references. Nested parentheses stay inside the arguments; an unterminated
 * argument list runs to the end of the file and is marked with an error.
 */
public class CMakeParser implements PsiParser {
  private static final TokenSet LITERAL_TOKENS = TokenSet.create(CMakeTokenTypes.LITERAL, CMakeTokenTypes.VARIABLE_REFERENCE_START,
                                                                 CMakeTokenTypes.VARIABLE_REFERENCE_END, TokenType.BAD_CHARACTER);

  @Override
  public @NotNull ASTNode parse(@NotNull IElementType root, @NotNull PsiBuilder builder) {
    PsiBuilder.Marker file = builder.mark();
    while (!builder.eof()) {
      if (builder.getTokenType() == CMakeTokenTypes.ID) parseCommand(builder);
      else builder.advanceLexer();
    }
    file.done(root);
    return builder.getTreeBuilt();
  }

  private static void parseCommand(PsiBuilder builder) {
    PsiBuilder.Marker command = builder.mark();
    PsiBuilder.Marker name = builder.mark();
    builder.advanceLexer();
    name.done(CMakeTokenTypes.C_MAKE_COMMAND_NAME);
    if (builder.getTokenType() == TokenType.WHITE_SPACE) builder.advanceLexer();
    if (builder.getTokenType() == CMakeTokenTypes.LPAR) {
      PsiBuilder.Marker arguments = builder.mark();
      builder.advanceLexer();
      int depth = 1;
      while (!builder.eof() && depth > 0) {
        IElementType type = builder.getTokenType();
        if (type == CMakeTokenTypes.LPAR) depth++;
        if (type == CMakeTokenTypes.RPAR) depth--;
        if (type == CMakeTokenTypes.QUOTE || type == CMakeTokenTypes.BRACKET_ARG_START || LITERAL_TOKENS.contains(type)) {
          parseArgument(builder);
        }
        else {
          builder.advanceLexer();
        }
      }
      if (depth > 0) builder.error("')' expected");
      arguments.done(CMakeTokenTypes.C_MAKE_COMMAND_ARGUMENTS);
    }
    else {
      builder.error("'(' expected");
    }
    command.done(CMakeTokenTypes.C_MAKE_COMMAND);
  }

  private static void parseArgument(PsiBuilder builder) {
    PsiBuilder.Marker argument = builder.mark();
    IElementType open = builder.getTokenType();
    if (open == CMakeTokenTypes.QUOTE || open == CMakeTokenTypes.BRACKET_ARG_START) {
      IElementType close = open == CMakeTokenTypes.QUOTE ? CMakeTokenTypes.QUOTE : CMakeTokenTypes.BRACKET_ARG_END;
      builder.advanceLexer();
      if (LITERAL_TOKENS.contains(builder.getTokenType())) parseLiteral(builder);
      if (builder.getTokenType() == close) builder.advanceLexer();
      else builder.error("'" + (close == CMakeTokenTypes.QUOTE ? "\"" : "]]") + "' expected");
    }
    else {
      parseLiteral(builder);
    }
    argument.done(CMakeTokenTypes.C_MAKE_ARGUMENT);
  }

  /** The text of one argument; a text inside a variable reference is the name of the variable. */
  private static void parseLiteral(PsiBuilder builder) {
    PsiBuilder.Marker literal = builder.mark();
    int references = 0;
    while (LITERAL_TOKENS.contains(builder.getTokenType())) {
      IElementType type = builder.getTokenType();
      if (type == CMakeTokenTypes.VARIABLE_REFERENCE_START) references++;
      if (type == CMakeTokenTypes.VARIABLE_REFERENCE_END) references = Math.max(0, references - 1);
      if (type == CMakeTokenTypes.LITERAL && references > 0) {
        PsiBuilder.Marker variable = builder.mark();
        builder.advanceLexer();
        variable.done(CMakeTokenTypes.VARIABLE_NAME);
      }
      else {
        builder.advanceLexer();
      }
    }
    literal.done(CMakeTokenTypes.C_MAKE_LITERAL);
  }
}

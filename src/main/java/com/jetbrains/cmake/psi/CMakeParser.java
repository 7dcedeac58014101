package com.jetbrains.cmake.psi;

import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Parses the command invocations of a CMake file: a command is its name, then its arguments in
 * parentheses, each argument quoted, bracketed or unquoted around one literal, whose variable names
 * stand in variable references. Nested parentheses stay inside the arguments; an unterminated
 * argument list runs to the end of the file and is marked with an error. A block command (if, foreach, while,
 * function, macro, block) holds its name and arguments, the bodies of commands it encloses, its elseif()/else()
 * branches (if) and its end command; a block left open runs to the end of the file and is marked with an error.
 */
public class CMakeParser implements PsiParser {
  private static final TokenSet LITERAL_TOKENS = TokenSet.create(CMakeTokenTypes.LITERAL, CMakeTokenTypes.VARIABLE_REFERENCE_START,
                                                                 CMakeTokenTypes.VARIABLE_REFERENCE_END, TokenType.BAD_CHARACTER);

  @Override
  public @NotNull ASTNode parse(@NotNull IElementType root, @NotNull PsiBuilder builder) {
    PsiBuilder.Marker file = builder.mark();
    parseCommands(builder, Set.of());
    file.done(root);
    return builder.getTreeBuilt();
  }

  /** The end command of each block command, by lowercased name. */
  private static final Map<String, String> BLOCK_ENDS = Map.of("if", "endif", "foreach", "endforeach", "while", "endwhile",
                                                               "function", "endfunction", "macro", "endmacro", "block", "endblock");
  private static final Map<String, IElementType> BLOCK_TYPES = Map.of(
    "if", CMakeTokenTypes.C_MAKE_IF_COMMAND, "foreach", CMakeTokenTypes.C_MAKE_FOREACH_COMMAND, "while", CMakeTokenTypes.C_MAKE_WHILE_COMMAND,
    "function", CMakeTokenTypes.C_MAKE_FUNCTION_COMMAND, "macro", CMakeTokenTypes.C_MAKE_MACRO_COMMAND, "block", CMakeTokenTypes.C_MAKE_BLOCK_COMMAND);
  /** The branch and end commands of the blocks, by lowercased name. */
  private static final Map<String, IElementType> PART_TYPES = Map.ofEntries(
    Map.entry("elseif", CMakeTokenTypes.C_MAKE_ELSE_IF_COMMAND), Map.entry("else", CMakeTokenTypes.C_MAKE_ELSE_COMMAND),
    Map.entry("endif", CMakeTokenTypes.C_MAKE_END_IF_COMMAND), Map.entry("endforeach", CMakeTokenTypes.C_MAKE_END_FOREACH_COMMAND),
    Map.entry("endwhile", CMakeTokenTypes.C_MAKE_END_WHILE_COMMAND), Map.entry("endfunction", CMakeTokenTypes.C_MAKE_END_FUNCTION_COMMAND),
    Map.entry("endmacro", CMakeTokenTypes.C_MAKE_END_MACRO_COMMAND), Map.entry("endblock", CMakeTokenTypes.C_MAKE_END_BLOCK_COMMAND));

  private static String commandName(PsiBuilder builder) {
    return builder.getTokenType() == CMakeTokenTypes.ID ? builder.getTokenText().toLowerCase(Locale.ROOT) : "";
  }

  /** Commands up to the end of the file or to a command named in [stops], which is left to the caller. */
  private static void parseCommands(PsiBuilder builder, Set<String> stops) {
    while (!builder.eof() && !stops.contains(commandName(builder))) {
      String name = commandName(builder);
      String end = BLOCK_ENDS.get(name);
      if (name.isEmpty()) builder.advanceLexer();
      else if (end == null) parseCommand(builder, CMakeTokenTypes.C_MAKE_COMMAND);
      else parseBlock(builder, name, end);
    }
  }

  private static void parseBlock(PsiBuilder builder, String name, String end) {
    PsiBuilder.Marker block = builder.mark();
    parseCommand(builder, null);
    Set<String> stops = name.equals("if") ? Set.of("elseif", "else", end) : Set.of(end);
    while (true) {
      if (!stops.contains(commandName(builder)) && !builder.eof()) {
        PsiBuilder.Marker body = builder.mark();
        parseCommands(builder, stops);
        body.done(CMakeTokenTypes.C_MAKE_BODY);
      }
      if (builder.eof()) {
        builder.error("'" + end + "()' expected");
        break;
      }
      String next = commandName(builder);
      parseCommand(builder, PART_TYPES.get(next));
      if (next.equals(end)) break;
    }
    block.done(BLOCK_TYPES.get(name));
  }

  /** A command's name and arguments, as a node of [nodeType], or as the first children of the enclosing node when it is null. */
  private static void parseCommand(PsiBuilder builder, IElementType nodeType) {
    PsiBuilder.Marker command = nodeType == null ? null : builder.mark();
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
    if (command != null) command.done(nodeType);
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

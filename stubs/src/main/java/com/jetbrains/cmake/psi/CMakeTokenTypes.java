// Stand-in for the CMake language engine's CMakeTokenTypes: the token and node types of the CMake lexer and parser.
package com.jetbrains.cmake.psi;

import com.intellij.psi.tree.IElementType;

public interface CMakeTokenTypes {
  IElementType LITERAL = new CMakeElementType("LITERAL");
  IElementType QUOTE = new CMakeElementType("QUOTE");
  IElementType LPAR = new CMakeElementType("LPAR");
  IElementType RPAR = new CMakeElementType("RPAR");
  IElementType COMMENT = new CMakeElementType("COMMENT");
  IElementType SEMI = new CMakeElementType("SEMI");
  IElementType ID = new CMakeElementType("ID");
  IElementType BRACKET_ARG_START = new CMakeElementType("BRACKET_ARG_START");
  IElementType BRACKET_ARG_END = new CMakeElementType("BRACKET_ARG_END");
  IElementType C_MAKE_LITERAL = new CMakeElementType("C_MAKE_LITERAL");
  IElementType C_MAKE_COMMAND = new CMakeElementType("C_MAKE_COMMAND");
  IElementType C_MAKE_COMMAND_NAME = new CMakeElementType("C_MAKE_COMMAND_NAME");
  IElementType C_MAKE_COMMAND_ARGUMENTS = new CMakeElementType("C_MAKE_COMMAND_ARGUMENTS");
  IElementType C_MAKE_ARGUMENT = new CMakeElementType("C_MAKE_ARGUMENT");
  IElementType IF = new CMakeElementType("IF");
  IElementType ELSE = new CMakeElementType("ELSE");
  IElementType ELSEIF = new CMakeElementType("ELSEIF");
  IElementType ENDIF = new CMakeElementType("ENDIF");
  IElementType WHILE = new CMakeElementType("WHILE");
  IElementType ENDWHILE = new CMakeElementType("ENDWHILE");
  IElementType FOREACH = new CMakeElementType("FOREACH");
  IElementType ENDFOREACH = new CMakeElementType("ENDFOREACH");
  IElementType FUNCTION = new CMakeElementType("FUNCTION");
  IElementType ENDFUNCTION = new CMakeElementType("ENDFUNCTION");
  IElementType MACRO = new CMakeElementType("MACRO");
  IElementType ENDMACRO = new CMakeElementType("ENDMACRO");
  IElementType C_MAKE_IF_COMMAND = new CMakeElementType("C_MAKE_IF_COMMAND");
  IElementType C_MAKE_IF_COMMAND_CALL = new CMakeElementType("C_MAKE_IF_COMMAND_CALL");
  IElementType C_MAKE_ELSE_IF_COMMAND = new CMakeElementType("C_MAKE_ELSE_IF_COMMAND");
  IElementType C_MAKE_ELSE_IF_COMMAND_CALL = new CMakeElementType("C_MAKE_ELSE_IF_COMMAND_CALL");
  IElementType C_MAKE_ELSE_COMMAND = new CMakeElementType("C_MAKE_ELSE_COMMAND");
  IElementType C_MAKE_ELSE_COMMAND_CALL = new CMakeElementType("C_MAKE_ELSE_COMMAND_CALL");
  IElementType C_MAKE_END_IF_COMMAND = new CMakeElementType("C_MAKE_END_IF_COMMAND");
  IElementType C_MAKE_END_IF_COMMAND_CALL = new CMakeElementType("C_MAKE_END_IF_COMMAND_CALL");
  IElementType C_MAKE_END_FOREACH_COMMAND = new CMakeElementType("C_MAKE_END_FOREACH_COMMAND");
  IElementType C_MAKE_END_FUNCTION_COMMAND = new CMakeElementType("C_MAKE_END_FUNCTION_COMMAND");
  IElementType C_MAKE_END_MACRO_COMMAND = new CMakeElementType("C_MAKE_END_MACRO_COMMAND");
  IElementType C_MAKE_END_WHILE_COMMAND = new CMakeElementType("C_MAKE_END_WHILE_COMMAND");
  IElementType VARIABLE_NAME = new CMakeElementType("VARIABLE_NAME");
  IElementType C_MAKE_FOREACH_COMMAND = new CMakeElementType("C_MAKE_FOREACH_COMMAND");
  IElementType C_MAKE_WHILE_COMMAND = new CMakeElementType("C_MAKE_WHILE_COMMAND");
  IElementType C_MAKE_FUNCTION_COMMAND = new CMakeElementType("C_MAKE_FUNCTION_COMMAND");
  IElementType C_MAKE_MACRO_COMMAND = new CMakeElementType("C_MAKE_MACRO_COMMAND");
  IElementType C_MAKE_BLOCK_COMMAND = new CMakeElementType("C_MAKE_BLOCK_COMMAND");
  IElementType C_MAKE_END_BLOCK_COMMAND = new CMakeElementType("C_MAKE_END_BLOCK_COMMAND");
  /** The commands of a block between its opening, branch and closing commands. */
  IElementType C_MAKE_BODY = new CMakeElementType("C_MAKE_BODY");
  IElementType BREAK = new CMakeElementType("BREAK");
  IElementType CONTINUE = new CMakeElementType("CONTINUE");
  IElementType VARIABLE_REFERENCE_START = new CMakeElementType("VARIABLE_REFERENCE_START");
  IElementType VARIABLE_REFERENCE_END = new CMakeElementType("VARIABLE_REFERENCE_END");
}

// Stand-in for the shell script plugin's token types (only those the make output analysis reads).
package com.intellij.sh;

import com.intellij.psi.tree.IElementType;

/**
 * These are plain element types with only the debug names shown, whereas the shell plugin's own
 * are its token types bound to the shell language.
 */
public interface ShTypes {
  IElementType AMP = new IElementType("&");
  IElementType AND_AND = new IElementType("&&");
  IElementType ASSIGN = new IElementType("=");
  IElementType CASE_END = new IElementType(";;");
  IElementType CLOSE_BACKQUOTE = new IElementType("CLOSE_BACKQUOTE");
  IElementType DO = new IElementType("do");
  IElementType DOLLAR = new IElementType("$");
  IElementType ELIF = new IElementType("elif");
  IElementType ELSE = new IElementType("else");
  IElementType ESAC = new IElementType("esac");
  IElementType FI = new IElementType("fi");
  IElementType GT = new IElementType(">");
  IElementType HEREDOC_MARKER_TAG = new IElementType("<<");
  IElementType IF = new IElementType("if");
  IElementType INT = new IElementType("int");
  IElementType LEFT_PAREN = new IElementType("(");
  IElementType LINEFEED = new IElementType("\\n");
  IElementType LT = new IElementType("<");
  IElementType OPEN_BACKQUOTE = new IElementType("OPEN_BACKQUOTE");
  IElementType OR_OR = new IElementType("||");
  IElementType PIPE = new IElementType("|");
  IElementType REDIRECT_GREATER_AMP = new IElementType(">&");
  IElementType RIGHT_PAREN = new IElementType(")");
  IElementType SEMI = new IElementType(";");
  IElementType SHIFT_RIGHT = new IElementType(">>");
  IElementType STRING = new IElementType("string");
  IElementType THEN = new IElementType("then");
  IElementType WHILE = new IElementType("while");
  IElementType WORD = new IElementType("word");
}

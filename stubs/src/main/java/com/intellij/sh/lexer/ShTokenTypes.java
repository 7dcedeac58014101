// Stand-in for the shell script plugin's common token types.
package com.intellij.sh.lexer;

import com.intellij.psi.tree.IElementType;

public interface ShTokenTypes {
  IElementType WHITESPACE = new IElementType("WHITE_SPACE");
  IElementType BAD_CHARACTER = new IElementType("BAD_CHARACTER");
}

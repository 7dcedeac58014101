// Stand-in for the module map language's element types (lexer/parser of the C/C++ language engine).
package com.jetbrains.cidr.lang.modulemap;

import com.intellij.psi.tree.IElementType;

public interface ModuleMapParserTypes {
  IElementType MODULE_DECLARATION = new IElementType("MODULE_DECLARATION");
  IElementType L_CURLY = new IElementType("L_CURLY");
  IElementType R_CURLY = new IElementType("R_CURLY");
  IElementType BLOCK_COMMENT = new IElementType("BLOCK_COMMENT");
  IElementType EOL_COMMENT = new IElementType("EOL_COMMENT");
}

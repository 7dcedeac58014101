// Stand-in for the SQL language engine's composite element types.
package com.intellij.sql.psi;

import com.intellij.psi.tree.IElementType;

public interface SqlCompositeElementTypes {
  IElementType SQL_BLOCK_STATEMENT = new IElementType("SQL_BLOCK_STATEMENT");
  IElementType SQL_GENERIC_ELEMENT = new IElementType("SQL_GENERIC_ELEMENT");
}

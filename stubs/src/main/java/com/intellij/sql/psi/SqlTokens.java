// Stand-in for the SQL language engine's tokens.
package com.intellij.sql.psi;

import com.intellij.psi.tree.IElementType;

public interface SqlTokens {
  IElementType SQL_CUSTOM_LQUOTE = new IElementType("SQL_CUSTOM_LQUOTE");
  IElementType SQL_CUSTOM_RQUOTE = new IElementType("SQL_CUSTOM_RQUOTE");
}

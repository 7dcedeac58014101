// Stand-in for the SQL language engine's MS SQL element types.
package com.intellij.sql.dialects.mssql;

import com.intellij.psi.tree.IElementType;

public interface MsElementTypes {
  interface Stubs {
    IElementType MSSQL_CREATE_ALIAS_TYPE_STATEMENT = new IElementType("MSSQL_CREATE_ALIAS_TYPE_STATEMENT");
    IElementType MSSQL_CREATE_TABLE_TYPE_STATEMENT = new IElementType("MSSQL_CREATE_TABLE_TYPE_STATEMENT");
  }
}

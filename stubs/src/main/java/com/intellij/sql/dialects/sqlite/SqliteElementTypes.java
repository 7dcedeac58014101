// Stand-in for the SQL language engine's SQLite element types.
package com.intellij.sql.dialects.sqlite;

import com.intellij.psi.tree.IElementType;

public interface SqliteElementTypes {
  interface Stubs {
    IElementType SQLITE_CREATE_VIRTUAL_TABLE_STATEMENT = new IElementType("SQLITE_CREATE_VIRTUAL_TABLE_STATEMENT");
  }
}

// Stand-in for the SQL language engine's PostgreSQL element types.
package com.intellij.sql.dialects.postgres;

import com.intellij.psi.tree.IElementType;

public interface PgElementTypes {
  interface Misc {
    IElementType PG_LAZY_CODE_BLOCK = new IElementType("PG_LAZY_CODE_BLOCK");
    IElementType PG_LAZY_CODE_BLOCK_PARENT = new IElementType("PG_LAZY_CODE_BLOCK_PARENT");
  }

  interface Stubs {
    IElementType PG_CREATE_TRIGGER_STATEMENT = new IElementType("PG_CREATE_TRIGGER_STATEMENT");
    IElementType PG_CREATE_TYPE_STATEMENT = new IElementType("PG_CREATE_TYPE_STATEMENT");
  }
}

// Stand-in for the SQL language engine's Oracle element types.
package com.intellij.sql.dialects.oracle;

import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.tree.IElementType;

public interface OraElementTypes {
  interface Misc {
    IElementType ORA_WRAPPED_CLAUSE = new IElementType("ORA_WRAPPED_CLAUSE");
    IElementType ORA_ROW_PATTERN_EXPRESSION = new IElementType("ORA_ROW_PATTERN_EXPRESSION");
  }

  interface Stubs {
    IElementType ORA_CREATE_PACKAGE_STATEMENT = new IStubElementType<>("ORA_CREATE_PACKAGE_STATEMENT");
    IElementType ORA_CREATE_PACKAGE_BODY_STATEMENT = new IStubElementType<>("ORA_CREATE_PACKAGE_BODY_STATEMENT");
    IElementType ORA_CREATE_TYPE_BODY_STATEMENT = new IStubElementType<>("ORA_CREATE_TYPE_BODY_STATEMENT");
    IElementType ORA_CREATE_TYPE_STATEMENT = new IStubElementType<>("ORA_CREATE_TYPE_STATEMENT");
    IElementType ORA_CONDITIONAL_FLAG_REFERENCE = new IStubElementType<>("ORA_CONDITIONAL_FLAG_REFERENCE");
  }
}

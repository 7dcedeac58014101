// Stand-in for the SQL language engine's keyword token type.
package com.intellij.sql.psi;

import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

public class SqlKeywordTokenType extends IElementType {
  public SqlKeywordTokenType(@NotNull String debugName) {
    super(debugName);
  }
}

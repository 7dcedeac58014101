// Stand-in for the host SQL formatter's SqlFormatterHelper: picks the formatting block for an element type; null means the default block.
package com.intellij.sql.formatter;

import com.intellij.psi.tree.IElementType;
import com.intellij.sql.formatter.model.SqlBlock;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SqlFormatterHelper {
  public @Nullable SqlBlock instantiateBlock(@NotNull IElementType type) {
    return null;
  }
}

// Stand-in for the host SQL formatter's SqlBlock: one block of the formatting model with its role, wrap and indent.
package com.intellij.sql.formatter.model;

import com.intellij.formatting.Indent;
import com.intellij.formatting.Wrap;

public abstract class SqlBlock {
  public Wrap myWrap;
  public Indent myIndent;
  protected BlockRole myRole = BlockRole.NONE;

  public BlockRole getRole() {
    return myRole;
  }
}

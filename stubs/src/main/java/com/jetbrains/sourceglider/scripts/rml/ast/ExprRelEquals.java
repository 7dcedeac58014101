// Stand-in for the sourceglider data-flow engine's ExprRelEquals: whether two relations hold the same tuples.
package com.jetbrains.sourceglider.scripts.rml.ast;

import com.jetbrains.sourceglider.scripts.rml.parser.Context;

public class ExprRelEquals extends Expr {
  private final RelExpr left;
  private final RelExpr right;
  private final Context context;

  public ExprRelEquals(RelExpr left, RelExpr right, Context context) {
    this.left = left;
    this.right = right;
    this.context = context;
  }

  public RelExpr getLeft() {
    return left;
  }

  public RelExpr getRight() {
    return right;
  }

  public Context getContext() {
    return context;
  }
}

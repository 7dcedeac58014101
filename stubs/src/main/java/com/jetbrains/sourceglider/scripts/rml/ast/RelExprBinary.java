// Stand-in for the sourceglider data-flow engine's RelExprBinary: left op right: 0 union, 1 intersection, 2 implication, 3 difference.
package com.jetbrains.sourceglider.scripts.rml.ast;

import com.jetbrains.sourceglider.scripts.rml.parser.Context;

public class RelExprBinary extends RelExpr {
  private final int operation;
  private final RelExpr left;
  private final RelExpr right;
  private final Context context;
  private final Object position;

  public RelExprBinary(int operation, RelExpr left, RelExpr right, Context context, Object position) {
    this.operation = operation;
    this.left = left;
    this.right = right;
    this.context = context;
    this.position = position;
  }

  public int getOperation() {
    return operation;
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

  public Object getPosition() {
    return position;
  }
}

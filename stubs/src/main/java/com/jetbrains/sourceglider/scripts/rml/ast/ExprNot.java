// Stand-in for the sourceglider data-flow engine's ExprNot: logical negation.
package com.jetbrains.sourceglider.scripts.rml.ast;

import com.jetbrains.sourceglider.scripts.rml.parser.Context;

public class ExprNot extends Expr {
  private final Expr expr;
  private final Context context;

  public ExprNot(Expr expr, Context context) {
    this.expr = expr;
    this.context = context;
  }

  public Expr getExpr() {
    return expr;
  }

  public Context getContext() {
    return context;
  }
}

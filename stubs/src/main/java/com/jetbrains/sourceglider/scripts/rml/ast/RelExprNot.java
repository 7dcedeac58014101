// Stand-in for the sourceglider data-flow engine's RelExprNot: complement.
package com.jetbrains.sourceglider.scripts.rml.ast;

import com.jetbrains.sourceglider.scripts.rml.parser.Context;

public class RelExprNot extends RelExpr {
  private final RelExpr expr;
  private final Context context;

  public RelExprNot(RelExpr expr, Context context) {
    this.expr = expr;
    this.context = context;
  }

  public RelExpr getExpr() {
    return expr;
  }

  public Context getContext() {
    return context;
  }
}

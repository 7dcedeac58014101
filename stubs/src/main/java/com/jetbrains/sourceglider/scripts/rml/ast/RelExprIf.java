// Stand-in for the sourceglider data-flow engine's RelExprIf: then while the condition holds, else otherwise.
package com.jetbrains.sourceglider.scripts.rml.ast;

import com.jetbrains.sourceglider.scripts.rml.parser.Context;

public class RelExprIf extends RelExpr {
  private final Expr condition;
  private final RelExpr then;
  private final RelExpr otherwise;
  private final Context context;

  public RelExprIf(Expr condition, RelExpr then, RelExpr otherwise, Context context) {
    this.condition = condition;
    this.then = then;
    this.otherwise = otherwise;
    this.context = context;
  }

  public Expr getCondition() {
    return condition;
  }

  public RelExpr getThen() {
    return then;
  }

  public RelExpr getOtherwise() {
    return otherwise;
  }

  public Context getContext() {
    return context;
  }
}

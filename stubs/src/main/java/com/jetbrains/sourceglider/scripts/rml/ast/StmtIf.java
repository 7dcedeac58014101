// Stand-in for the sourceglider data-flow engine's StmtIf: if (condition) body.
package com.jetbrains.sourceglider.scripts.rml.ast;

import com.jetbrains.sourceglider.scripts.rml.parser.Context;

public class StmtIf extends Stmt {
  private final Expr condition;
  private final Stmt body;
  private final Context context;

  public StmtIf(Expr condition, Stmt body, Context context) {
    this.condition = condition;
    this.body = body;
    this.context = context;
  }

  public Expr getCondition() {
    return condition;
  }

  public Stmt getBody() {
    return body;
  }

  public Context getContext() {
    return context;
  }
}

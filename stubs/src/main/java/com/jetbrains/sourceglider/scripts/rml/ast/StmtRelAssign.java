// Stand-in for the sourceglider data-flow engine's StmtRelAssign: relation(variables) = expr.
package com.jetbrains.sourceglider.scripts.rml.ast;

import com.jetbrains.sourceglider.scripts.rml.parser.Context;

public class StmtRelAssign extends Stmt {
  private final String relation;
  private final String[] variables;
  private final RelExpr expr;
  private final Context context;
  private final Object position;

  public StmtRelAssign(String relation, String[] variables, RelExpr expr, Context context, Object position) {
    this.relation = relation;
    this.variables = variables;
    this.expr = expr;
    this.context = context;
    this.position = position;
  }

  public String getRelation() {
    return relation;
  }

  public String[] getVariables() {
    return variables;
  }

  public RelExpr getExpr() {
    return expr;
  }

  public Context getContext() {
    return context;
  }

  public Object getPosition() {
    return position;
  }
}

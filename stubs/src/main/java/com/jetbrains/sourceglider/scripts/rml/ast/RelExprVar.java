// Stand-in for the sourceglider data-flow engine's RelExprVar: relation(variables).
package com.jetbrains.sourceglider.scripts.rml.ast;

import com.jetbrains.sourceglider.scripts.rml.parser.Context;

public class RelExprVar extends RelExpr {
  private final String relation;
  private final String[] variables;
  private final Context context;

  public RelExprVar(String relation, String[] variables, Context context) {
    this.relation = relation;
    this.variables = variables;
    this.context = context;
  }

  public String getRelation() {
    return relation;
  }

  public String[] getVariables() {
    return variables;
  }

  public Context getContext() {
    return context;
  }
}

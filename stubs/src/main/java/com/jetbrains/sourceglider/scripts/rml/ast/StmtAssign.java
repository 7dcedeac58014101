// Stand-in for the sourceglider data-flow engine's StmtAssign: variable = value.
package com.jetbrains.sourceglider.scripts.rml.ast;

import com.jetbrains.sourceglider.scripts.rml.parser.Context;

public class StmtAssign extends Stmt {
  private final String variable;
  private final Expr value;
  private final Context context;

  public StmtAssign(String variable, Expr value, Context context) {
    this.variable = variable;
    this.value = value;
    this.context = context;
  }

  public String getVariable() {
    return variable;
  }

  public Expr getValue() {
    return value;
  }

  public Context getContext() {
    return context;
  }
}

// Stand-in for the sourceglider data-flow engine's RelExprConst: the full (true) or empty (false) relation over the variables.
package com.jetbrains.sourceglider.scripts.rml.ast;

import com.jetbrains.sourceglider.scripts.rml.parser.Context;

public class RelExprConst extends RelExpr {
  private final boolean value;
  private final String[] variables;
  private final Context context;

  public RelExprConst(boolean value, String[] variables, Context context) {
    this.value = value;
    this.variables = variables;
    this.context = context;
  }

  public boolean isValue() {
    return value;
  }

  public String[] getVariables() {
    return variables;
  }

  public Context getContext() {
    return context;
  }
}

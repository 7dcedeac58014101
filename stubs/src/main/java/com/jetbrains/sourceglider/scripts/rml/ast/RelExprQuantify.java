// Stand-in for the sourceglider data-flow engine's RelExprQuantify: quantifier 0 exist, 1 forAll.
package com.jetbrains.sourceglider.scripts.rml.ast;

import com.jetbrains.sourceglider.scripts.rml.parser.Context;

public class RelExprQuantify extends RelExpr {
  private final int quantifier;
  private final String[] variables;
  private final RelExpr body;
  private final Context context;

  public RelExprQuantify(int quantifier, String[] variables, RelExpr body, Context context) {
    this.quantifier = quantifier;
    this.variables = variables;
    this.body = body;
    this.context = context;
  }

  public int getQuantifier() {
    return quantifier;
  }

  public String[] getVariables() {
    return variables;
  }

  public RelExpr getBody() {
    return body;
  }

  public Context getContext() {
    return context;
  }
}

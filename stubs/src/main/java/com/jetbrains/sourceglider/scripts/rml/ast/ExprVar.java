// Stand-in for the sourceglider data-flow engine's ExprVar: the value of an option.
package com.jetbrains.sourceglider.scripts.rml.ast;

import com.jetbrains.sourceglider.scripts.rml.parser.Context;

public class ExprVar extends Expr {
  private final String name;
  private final Context context;

  public ExprVar(String name, Context context) {
    this.name = name;
    this.context = context;
  }

  public String getName() {
    return name;
  }

  public Context getContext() {
    return context;
  }
}

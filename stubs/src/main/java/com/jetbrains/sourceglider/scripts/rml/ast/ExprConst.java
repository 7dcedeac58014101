// Stand-in for the sourceglider data-flow engine's ExprConst: an integer constant.
package com.jetbrains.sourceglider.scripts.rml.ast;

import com.jetbrains.sourceglider.scripts.rml.parser.Context;

public class ExprConst extends Expr {
  private final int value;
  private final Context context;

  public ExprConst(int value, Context context) {
    this.value = value;
    this.context = context;
  }

  public int getValue() {
    return value;
  }

  public Context getContext() {
    return context;
  }
}

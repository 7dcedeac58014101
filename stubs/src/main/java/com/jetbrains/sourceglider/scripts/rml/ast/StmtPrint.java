// Stand-in for the sourceglider data-flow engine's StmtPrint: print of relations (kind 1) and texts (kind 2).
package com.jetbrains.sourceglider.scripts.rml.ast;

import com.jetbrains.sourceglider.scripts.rml.parser.Context;

public class StmtPrint extends Stmt {
  private final java.util.List<Integer> types;
  private final java.util.List<String> values;
  private final Context context;

  public StmtPrint(java.util.List<Integer> types, java.util.List<String> values, Context context) {
    this.types = types;
    this.values = values;
    this.context = context;
  }

  public java.util.List<Integer> getTypes() {
    return types;
  }

  public java.util.List<String> getValues() {
    return values;
  }

  public Context getContext() {
    return context;
  }
}

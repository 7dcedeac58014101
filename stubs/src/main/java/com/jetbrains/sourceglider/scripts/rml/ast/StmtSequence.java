// Stand-in for the sourceglider data-flow engine's StmtSequence: statements run in order.
package com.jetbrains.sourceglider.scripts.rml.ast;

import com.jetbrains.sourceglider.scripts.rml.parser.Context;

public class StmtSequence extends Stmt {
  private final java.util.List<Stmt> statements;
  private final Context context;

  public StmtSequence(java.util.List<Stmt> statements, Context context) {
    this.statements = statements;
    this.context = context;
  }

  public java.util.List<Stmt> getStatements() {
    return statements;
  }

  public Context getContext() {
    return context;
  }
}

// Stand-in for the sourceglider data-flow engine's StmtIncrementalize: a fixpoint loop over the relations.
package com.jetbrains.sourceglider.scripts.rml.ast;

import com.jetbrains.sourceglider.scripts.rml.parser.Context;

public class StmtIncrementalize extends Stmt {
  private final java.util.List<String> relations;
  private final Stmt init;
  private final Stmt loop;
  private final Context context;
  private final Object position;

  public StmtIncrementalize(java.util.List<String> relations, Stmt init, Stmt loop, Context context, Object position) {
    this.relations = relations;
    this.init = init;
    this.loop = loop;
    this.context = context;
    this.position = position;
  }

  public java.util.List<String> getRelations() {
    return relations;
  }

  public Stmt getInit() {
    return init;
  }

  public Stmt getLoop() {
    return loop;
  }

  public Context getContext() {
    return context;
  }

  public Object getPosition() {
    return position;
  }
}

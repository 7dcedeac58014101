// Stand-in for the sourceglider data-flow engine's StmtAbort: stops the program with a message.
package com.jetbrains.sourceglider.scripts.rml.ast;

import com.jetbrains.sourceglider.scripts.rml.parser.Context;

public class StmtAbort extends Stmt {
  private final String message;
  private final Context context;

  public StmtAbort(String message, Context context) {
    this.message = message;
    this.context = context;
  }

  public String getMessage() {
    return message;
  }

  public Context getContext() {
    return context;
  }
}

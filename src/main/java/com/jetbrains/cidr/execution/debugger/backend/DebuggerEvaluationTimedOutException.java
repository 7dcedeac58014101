package com.jetbrains.cidr.execution.debugger.backend;

import org.jetbrains.annotations.NotNull;

/**
 * The debugger engine did not finish evaluating an expression in time.
 */
public class DebuggerEvaluationTimedOutException extends DebuggerCommandTimedOutException {
  @NotNull private final String myExpression;

  public DebuggerEvaluationTimedOutException(@NotNull String expression) {
    super("Evaluation of '" + expression + "' timed out");
    myExpression = expression;
  }

  @NotNull
  public String getExpression() {
    return myExpression;
  }
}

// Stand-in for the host platform's XExpression: an expression typed for the debugger to evaluate.
package com.intellij.xdebugger;

import org.jetbrains.annotations.NotNull;

public interface XExpression {
  @NotNull String getExpression();

  default @org.jetbrains.annotations.Nullable com.intellij.lang.Language getLanguage() {
    return null;
  }

  default @org.jetbrains.annotations.Nullable String getCustomInfo() {
    return null;
  }

  default @NotNull com.intellij.xdebugger.evaluation.EvaluationMode getMode() {
    return com.intellij.xdebugger.evaluation.EvaluationMode.EXPRESSION;
  }
}

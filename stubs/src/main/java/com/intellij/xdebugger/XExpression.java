// Stand-in for the host platform's XExpression: an expression typed for the debugger to evaluate.
package com.intellij.xdebugger;

import org.jetbrains.annotations.NotNull;

public interface XExpression {
  @NotNull String getExpression();
}

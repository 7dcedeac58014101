// Stand-in for the host platform's XExpressionImpl: an expression made from its text.
package com.intellij.xdebugger.impl.breakpoints;

import com.intellij.xdebugger.XExpression;
import org.jetbrains.annotations.NotNull;

public final class XExpressionImpl implements XExpression {
  private final String myExpression;

  private XExpressionImpl(@NotNull String expression) {
    myExpression = expression;
  }

  public static @NotNull XExpressionImpl fromText(@NotNull String text) {
    return new XExpressionImpl(text);
  }

  @Override
  public @NotNull String getExpression() {
    return myExpression;
  }

  @Override
  public String toString() {
    return myExpression;
  }
}

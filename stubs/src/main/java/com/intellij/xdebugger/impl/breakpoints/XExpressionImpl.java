// Stand-in for the host platform's XExpressionImpl: an expression made from its text.
package com.intellij.xdebugger.impl.breakpoints;

import com.intellij.xdebugger.XExpression;
import org.jetbrains.annotations.NotNull;

/**
 * Unlike the platform class, which compares text, language, custom info and mode, this stub
 * defines no equals, so only the same object counts as equal.
 */
public final class XExpressionImpl implements XExpression {
  private final String myExpression;
  private final com.intellij.lang.Language myLanguage;
  private final String myCustomInfo;
  private final com.intellij.xdebugger.evaluation.EvaluationMode myMode;

  private XExpressionImpl(@NotNull String expression) {
    this(expression, null, null, com.intellij.xdebugger.evaluation.EvaluationMode.EXPRESSION);
  }

  public XExpressionImpl(@NotNull String expression, @org.jetbrains.annotations.Nullable com.intellij.lang.Language language,
                         @org.jetbrains.annotations.Nullable String customInfo, @NotNull com.intellij.xdebugger.evaluation.EvaluationMode mode) {
    myExpression = expression;
    myLanguage = language;
    myCustomInfo = customInfo;
    myMode = mode;
  }

  @Override
  public com.intellij.lang.Language getLanguage() {
    return myLanguage;
  }

  @Override
  public String getCustomInfo() {
    return myCustomInfo;
  }

  @Override
  public @NotNull com.intellij.xdebugger.evaluation.EvaluationMode getMode() {
    return myMode;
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

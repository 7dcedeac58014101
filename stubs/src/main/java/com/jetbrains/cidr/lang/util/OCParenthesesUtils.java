// Stand-in for the C/C++ language engine's OCParenthesesUtils: here only stepping into parentheses.
package com.jetbrains.cidr.lang.util;

import com.jetbrains.cidr.lang.psi.OCExpression;
import com.jetbrains.cidr.lang.psi.OCParenthesizedExpression;
import org.jetbrains.annotations.Nullable;

public final class OCParenthesesUtils {
  private OCParenthesesUtils() {
  }

  /** The expression inside any enclosing parentheses; casts have no syntax tree here to step through. */
  public static @Nullable OCExpression diveIntoParenthesesAndCasts(@Nullable OCExpression expression) {
    OCExpression current = expression;
    while (current instanceof OCParenthesizedExpression) {
      current = ((OCParenthesizedExpression)current).getOperand();
    }
    return current;
  }
}

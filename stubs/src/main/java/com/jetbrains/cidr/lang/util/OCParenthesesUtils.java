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
    return diveIntoParentheses(expression);
  }

  /** The precedence of the expression's operator (higher binds tighter); the engine's operator table is not here, so every expression is a primary one. */
  public static int getPrecedence(@org.jetbrains.annotations.NotNull OCExpression expression, boolean asParent) {
    return 0;
  }

  /** Whether the right operand needs parentheses at the same precedence (a - (b - c)); without the engine's operators it is kept. */
  public static boolean isParenthesesNeededInRightArgument(@org.jetbrains.annotations.NotNull com.jetbrains.cidr.lang.psi.OCBinaryExpression parent,
                                                           @org.jetbrains.annotations.NotNull OCExpression child) {
    return true;
  }

  /** The expression wrapped in parentheses; without the engine's element factory the expression itself. */
  public static @org.jetbrains.annotations.NotNull OCExpression appendParentheses(@org.jetbrains.annotations.NotNull OCExpression expression) {
    return expression;
  }

  /** The expression inside any enclosing parentheses. */
  public static @Nullable OCExpression diveIntoParentheses(@Nullable OCExpression expression) {
    OCExpression current = expression;
    while (current instanceof OCParenthesizedExpression) {
      current = ((OCParenthesizedExpression)current).getOperand();
    }
    return current;
  }
}

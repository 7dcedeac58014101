// Stand-in for the C/C++ language engine's OCConditionalExpression: a conditional expression of the C-family syntax tree.
package com.jetbrains.cidr.lang.psi;

public interface OCConditionalExpression extends OCExpression {
  OCExpression getCondition();

  OCExpression getPositiveExpression();

  OCExpression getNegativeExpression();

  /** The expression taken when the condition holds; with [orCondition], the condition itself for `a ?: b`. */
  OCExpression getPositiveExpression(boolean orCondition);
}

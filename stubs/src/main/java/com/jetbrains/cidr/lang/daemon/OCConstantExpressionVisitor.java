// Stand-in for the C/C++ language engine's OCConstantExpressionVisitor: walks an expression and reports the parts that are not constant; the engine's evaluator is not here, so it reports none.
package com.jetbrains.cidr.lang.daemon;

import com.jetbrains.cidr.lang.psi.OCExpression;
import com.jetbrains.cidr.lang.psi.visitors.OCVisitor;
import org.jetbrains.annotations.NotNull;

public class OCConstantExpressionVisitor extends OCVisitor {
  protected void nonConstExpression(@NotNull OCExpression expression) {
  }
}

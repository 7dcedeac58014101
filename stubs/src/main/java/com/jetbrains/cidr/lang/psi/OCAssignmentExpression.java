// Stand-in for the C/C++ language engine's OCAssignmentExpression.
package com.jetbrains.cidr.lang.psi;

import org.jetbrains.annotations.Nullable;

public interface OCAssignmentExpression extends OCExpression {
  @Nullable OCExpression getReceiverExpression();
}
